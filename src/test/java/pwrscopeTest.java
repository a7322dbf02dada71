/*
 * Tests for pwrscope. Each test plays the applet's host: it hands the applet a stub, shows it in a
 * frame and calls init, start and stop, while a server on loopback answers the agent's 15 lines
 * and the page's images. The diagram is checked by painting the applet into an image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

public class pwrscopeTest
{
	// Input 120 of 120 GREEN, output 118 of 120 YELLOW, load 42 GREEN, run time 35 YELLOW, FLOAT,
	// then buck off, boost, rectifier and inverter on.
	static final String SAMPLE = "120\n120\nGREEN\n118\n120\nYELLOW\n42\nGREEN\n35\nYELLOW\nFLOAT\n0\n1\n1\n1\n";
	// Where paint draws its wait and error messages, and the inside of the battery icon.
	static final Rectangle MESSAGE = new Rectangle(1, 60, 598, 60);
	static final Rectangle BATTERY = new Rectangle(274, 293, 44, 72);
	// The grey of the placeholder images that stand for a picture or icon that is off.
	static final int GREY = new Color(162, 162, 162).getRGB();

	HttpServer server;
	// The agent's answer; null answers 404, as a missing agent would.
	volatile String answer;
	List<String> asked = Collections.synchronizedList(new ArrayList<>());
	// How many polls had been asked for when the applet last called repaint.
	volatile int repaintedAfter;
	Frame frame;
	pwrscope applet;

	@BeforeEach
	void host() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			String name = exchange.getRequestURI().getPath();
			asked.add(name);
			Path file = Path.of("web", name);
			byte[] body = name.equals("/CPMAGENT/PWRSCOPE.CPM") ? (answer == null ? null : answer.getBytes())
				: Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		URL page = new URL("http", "127.0.0.1", server.getAddress().getPort(), "/pwrscope.html");
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class},
			(proxy, method, args) -> method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) args[0]) : null);

		applet = new pwrscope()
		{
			public void repaint()
			{
				repaintedAfter = polls();
				super.repaint();
			}
		};
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return page; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		frame = new Frame();
		frame.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, 600, 400);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}

	@AfterEach
	void close()
	{
		applet.stop();
		frame.dispose();
		server.stop(0);
	}

	@Test
	void initShowsTheWaitMessageAndLoadsTheImagesFromThePage()
	{
		applet.init();

		assertEquals(text(Font.BOLD, 16, "Reading Information, please wait..."), lines(paint(), MESSAGE));
		assertFalse(applet.lUPS.isVisible());
		assertEquals(20, asked.stream().filter(name -> name.matches("/images/\\w+\\.gif")).distinct().count());
	}

	@Test
	void pollShowsTheAgentsAnswer() throws Exception
	{
		poll(SAMPLE);

		assertTrue(asked.contains("/CPMAGENT/PWRSCOPE.CPM"));
		assertEquals("35", applet.lBattTimeRemaining.getText());
		assertEquals("42", applet.lPercentLoad.getText());
		assertTrue(applet.lUPS.isVisible());
	}

	// The output falls to 0 while the input and battery stay as they were.
	@Test
	void aLaterPollRepaintsTheDiagramAndGreysTheOutputPictureWithNoOutput() throws Exception
	{
		poll(SAMPLE);
		assertEquals(Color.white.getRGB(), paint().getRGB(560, 150));
		pollAgain(SAMPLE.replace("118", "0"));

		assertTrue(await(() -> repaintedAfter == 2));
		assertEquals(GREY, paint().getRGB(560, 150));
	}

	@Test
	void drawPaintsTheMetersPicturesAndPipes() throws Exception
	{
		poll(SAMPLE);
		BufferedImage image = paint();

		// 120 of 120 fills the input meter to 77.4% of 400 / 1.2 = 258 px above its bottom, 369.
		assertEquals(Color.green.getRGB(), image.getRGB(90, 115));
		assertEquals(applet.getBackground().getRGB(), image.getRGB(90, 105));
		// The input picture is lit, the rectifier's pipe is yellow and the buck's white; sunken
		// pipes fill with the darker shade.
		assertEquals(Color.white.getRGB(), image.getRGB(30, 160));
		assertEquals(Color.yellow.darker().getRGB(), image.getRGB(180, 200));
		assertEquals(Color.white.darker().getRGB(), image.getRGB(225, 152));
	}

	@Test
	void stopHaltsThePollerAndStartBeginsAFreshOneOnlyOnce() throws Exception
	{
		poll(SAMPLE);
		Thread first = poller();
		applet.start();
		assertSame(first, poller());

		applet.stop();
		assertNull(poller());
		first.join(5000);
		assertFalse(first.isAlive());

		applet.start();
		assertNotSame(first, poller());
		assertTrue(await(() -> polls() == 2));
	}

	@Test
	void textsComeFromTheCpmResourcesBundle()
	{
		applet.init();

		assertNotNull(applet.rBundle);
		assertEquals(applet.rBundle.getString("ups"), applet.lUPS.getText());
		assertEquals(applet.rBundle.getString("volts"), applet.lVoltsOut.getText());
	}

	@ParameterizedTest
	@CsvSource({"RED, YELLOW, GREEN, RED", "YELLOW, GREEN, RED, YELLOW", "GREEN, RED, YELLOW, GREEN"})
	void colourWordsColourTheMetersAndReadouts(String input, String output, String load, String runTime) throws Exception
	{
		poll(String.format("120\n120\n%s\n118\n120\n%s\n42\n%s\n35\n%s\nFLOAT\n0\n1\n1\n1\n", input, output, load, runTime));
		Map<String, Color> colours = Map.of("RED", Color.red, "YELLOW", Color.yellow, "GREEN", Color.green);
		BufferedImage image = paint();

		assertEquals(colours.get(input).getRGB(), image.getRGB(90, 300));
		assertEquals(colours.get(output).getRGB(), image.getRGB(500, 300));
		assertEquals(colours.get(load), applet.lPercentLoad.getBackground());
		assertEquals(colours.get(runTime), applet.lBattTimeRemaining.getBackground());
	}

	@Test
	void noInputVoltageGreysTheInputPictureAndFilterOnly() throws Exception
	{
		poll("0" + SAMPLE.substring(3));
		BufferedImage image = paint();

		// The input picture and filter take their grey images, the output filter stays lit and the
		// input pipe turns white.
		assertEquals(GREY, image.getRGB(30, 160));
		assertEquals(GREY, image.getRGB(150, 120));
		assertEquals(Color.white.getRGB(), image.getRGB(390, 125));
		assertEquals(Color.white.darker().getRGB(), image.getRGB(135, 139));
	}

	@ParameterizedTest
	@CsvSource({"REST, Rest", "FLOAT, Float", "CHARGE, Charge", "DISCHARGE, Dis-|charge", "OFF, ''"})
	void eachBatteryWordHasItsCaption(String word, String caption) throws Exception
	{
		poll(SAMPLE.replace("FLOAT", word));

		String[] words = caption.isEmpty() ? new String[0] : caption.split("\\|");
		assertEquals(text(Font.PLAIN, 9, words), lines(paint(), BATTERY));
	}

	// No agent (404), a short answer and a non-number.
	@ParameterizedTest
	@NullSource
	@ValueSource(strings = {"120\n120\nGREEN\n118\n", "120\nV\nGREEN\n118\n120\nYELLOW\n42\nGREEN\n35\nYELLOW\nFLOAT\n0\n1\n1\n1\n"})
	void readErrorShowsTheErrorMessage(String bad) throws Exception
	{
		answer = bad;
		applet.init();
		applet.start();

		assertTrue(showsTheErrorMessage());
	}

	/**
	 * Serves the answer, then init and start as the host does, and waits for the first poll's
	 * labels. The poller then sleeps 20 s, and the test ends before that.
	 */
	void poll(String agentAnswer) throws Exception
	{
		answer = agentAnswer;
		applet.init();
		applet.start();
		assertTrue(await(() -> applet.lPercentLoad.isVisible()));
	}

	/**
	 * Serves the next answer and wakes the poller from its 20 s pause. Waking it ends as a read
	 * error, so it is woken again from the 30 s pause that follows, and makes its second poll at
	 * once.
	 */
	void pollAgain(String agentAnswer) throws Exception
	{
		answer = agentAnswer;
		poller().interrupt();
		assertTrue(showsTheErrorMessage());
		poller().interrupt();
		assertTrue(await(() -> polls() == 2));
	}

	boolean showsTheErrorMessage() throws InterruptedException
	{
		List<String> error = text(Font.BOLD, 16, "Error: Could not read data.");
		return await(() -> lines(paint(), MESSAGE).equals(error));
	}

	// How many times the applet has asked the agent.
	int polls()
	{
		return Collections.frequency(asked, "/CPMAGENT/PWRSCOPE.CPM");
	}

	Thread poller() throws Exception
	{
		Field poll = pwrscope.class.getDeclaredField("poll");
		poll.setAccessible(true);
		return (Thread) poll.get(applet);
	}

	BufferedImage paint()
	{
		BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(applet.getBackground());
		g.fillRect(0, 0, 600, 400);
		applet.paint(g);
		return image;
	}

	static boolean await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		return done.getAsBoolean();
	}

	/**
	 * The words as the applet's font draws them in black, one line each, cut as lines cuts them.
	 */
	List<String> text(int style, int size, String... words)
	{
		BufferedImage image = new BufferedImage(600, 40 * words.length + 1, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 600, image.getHeight());
		g.setColor(Color.black);
		g.setFont(new Font(frame.getFont().getName(), style, size));
		for (int i = 0; i < words.length; i++)
			g.drawString(words[i], 10, 30 + 40 * i);
		return lines(image, new Rectangle(0, 0, 600, image.getHeight()));
	}

	/**
	 * Each run of rows in the area that holds black pixels, cut to their columns and drawn as text.
	 */
	static List<String> lines(BufferedImage image, Rectangle area)
	{
		List<String> lines = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		// The row past the area is left empty, so it ends the last run.
		for (int y = area.y; y <= area.y + area.height; y++)
		{
			StringBuilder row = new StringBuilder();
			for (int x = area.x; y < area.y + area.height && x < area.x + area.width; x++)
				row.append((image.getRGB(x, y) & 0xffffff) == 0 ? '#' : '.');
			if (row.indexOf("#") >= 0)
				rows.add(row.toString());
			else if (!rows.isEmpty())
			{
				int left = rows.stream().mapToInt(r -> r.indexOf('#')).min().getAsInt();
				int right = rows.stream().mapToInt(r -> r.lastIndexOf('#')).max().getAsInt();
				lines.add(String.join("\n", rows.stream().map(r -> r.substring(left, right + 1)).toList()));
				rows.clear();
			}
		}
		return lines;
	}
}
