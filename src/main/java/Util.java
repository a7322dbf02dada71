/*
 * Image helpers for the pwrscope icons.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

public class Util
{
	/**
	 * Returns once the image has loaded or failed to, so an icon's first paint finds it ready.
	 * The tracker reports to the given component.
	 */
	public static void waitForImage(Component component, Image image)
	{
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, 0);
		try
		{
			tracker.waitForID(0);
		}
		catch(InterruptedException e)
		{
			System.err.println(e.toString());
		}
	}
}
