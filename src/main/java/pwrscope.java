/*
 * Draws a live diagram of a power path: input, filters, boost, buck, charger, battery, inverter
 * and output, with voltage meters and run-time and load readouts. init sizes everything from the
 * applet's size, builds the labels and icon components, and puts them in a LightweightContainer. A
 * background thread started by start polls a text resource on the page's host. It parses fifteen
 * lines into the applet's fields, switches icons between colour and grey, and updates the readout
 * labels. LightweightContainer.paint reads those same fields to draw meters, pipes and icons, or a
 * wait or error message chosen by m_paintMessage. init must run before start, because run and
 * paint use the objects it creates.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

public class pwrscope extends Applet implements Runnable
{

	/**
	 * The polling thread. start creates it and stop clears it, so null means no poller is running.
	 */
	private Thread poll;

	/**
	 * Chooses what LightweightContainer.paint draws. MSG_READ is set at the end of init, MSG_NONE
	 * after each good poll and MSG_READERR after a failed one. Only MSG_NONE draws the diagram.
	 */
	private int m_paintMessage;
	public static final int MSG_NONE     = 0;
	public static final int MSG_READ     = 1;
	public static final int MSG_READERR  = 2;

	/**
	 * Stays null if the bundle cannot be loaded. Every later getString on it then throws and is
	 * caught, so each text falls back to its English default.
	 */
	ResourceBundle rBundle;

	/**
	 * Each stage has a colour image and a grey image, and its Lightweight shows one or the other
	 * by its enabled flag.
	 */
	private Image boost;				
	private Image boost_grey;			
	
	private Image buck;					
	private Image buck_grey;			
	
	private Image charger;				
	private Image charger_grey;	
	
	private Image inverter;
	private Image inverter_grey;		
	
	private Image filter1;	   		
	private Image filter1_grey;
	
	private Image filter2;				
	private Image filter2_grey;			
	
	private Image pc;		
	private Image pc_grey;
	
	private Image power;
	private Image power_grey;			
	
	/**
	 * EBMcharge is shown for the FLOAT, CHARGE and DISCHARGE states, EBMrest only for REST.
	 */
	private Image EBMcharge;			
	private Image EBMrest;				
	
	private Image runtime;				
	private Image load;					

	private Lightweight lwBoost;
	private Lightweight lwBuck;
	private Lightweight lwCharger;
	private Lightweight lwInverter;
	private Lightweight lwFilter1;
	private Lightweight lwFilter2;
	private Lightweight lwPc;
	private Lightweight lwPower;	
	private Lightweight3 lwEBM;
	private Lightweight1 lwRuntime;
	private Lightweight1 lwLoad;
	
	private Container container;
	private FontMetrics fMetrics;
	
	/**
	 * Also used to paint the one-pixel end line of every pipe and the default label backgrounds.
	 */
	public Color myLightGray = new Color(192,192,192);
	public Color myBackground= new Color(210,210,210);
	
	/**
	 * Written by the poll thread and read by paint. Each meter scales the Actual value against its
	 * Normal value.
	 */
	int NormalInputVoltage;		
	int ActualInputVoltage;
	/**
	 * The colour fields hold the words RED, YELLOW or GREEN from the poll. Any other word leaves
	 * the drawn colour as it was.
	 */
	String InputVoltageColor = new String();
	
	int NormalOutputVoltage;
	int ActualOutputVoltage;
	String OutputVoltageColor = new String();
	
	int PercentLoad;		
	String PercentLoadColor = new String();
	
	String RunTime = new String();
	String RunTimeColor = new String();
	
	String ebmStatus = new String();
	
	/**
	 * Each flag is true only when its polled line is exactly "1". Enabled stages get yellow pipes,
	 * disabled ones white.
	 */
	boolean buckEnabled;		
	boolean boostEnabled;
	boolean rectifierEnabled;
	boolean inverterEnabled;
	
	/**
	 * These keep the last recognised colour, so they start green and an unknown colour word keeps
	 * the previous one.
	 */
	Color loadColor = Color.green;
	Color runtimeColor = Color.green;

	/**
	 * The applet size is captured once in init. Every layout fraction multiplies these, so a later
	 * resize does not move anything.
	 */
	int		appletW;
	int		appletH;
	/**
	 * Used only as a vertical offset for the message text in paint. The code here never assigns
	 * it, so it keeps Java's default of 0.
	 */
	int		dH;
	/**
	 * Pipe thickness in pixels, 1.3% of the width. For example, a width of 600 gives 7.8,
	 * truncated to 7.
	 */
	int		pipeW;

	/**
	 * Heavyweight AWT labels placed by hand with setBounds. They stay hidden until the first
	 * successful poll calls showComponents(true).
	 */
	Label lUPS;					
	Label lVoltsIn;				
	Label lVoltsOut;			
	Label lBattTimeRemaining;	
	Label lPercentLoad;			

	Label lBoost;				
	Label lFilter1;				
	Label lFilter2;				
	Label lBuck;				
	Label lInverter;			
	Label lCharger;				


  
	public void init()
	{

		try
		{
			// If loading fails, rBundle stays null and each text lookup below falls back to its
			// English default.
			rBundle = ResourceBundle.getBundle("CpmResources");
		}
		catch(Exception rbe)
		{
			System.err.println("Error: Could not get CpmResources bundle, defaulting to English.");
		}

		// getSize is read once here. If the applet has no size yet, every derived coordinate
		// becomes 0.
		appletW = getSize().width;
		appletH = getSize().height;

		pipeW   = (int)(appletW * .013);	
		
		// The UPS box takes 57% of the width. Icons are 12% of each dimension,
		// e.g. 72x48 for a 600x400 applet. paint recomputes the same values.
		int upsW = (int)(appletW * 0.5700000000000001);	
		
		int gifW = (int)(appletW * .12);	
		int gifH = (int)(appletH * .12);	

		setBackground(myBackground);

	//*** Allocate one-time labels ***

	//****** Run Time ****************************************************************

		lBattTimeRemaining = new Label(" ", Label.CENTER);
		// The run-time and load readouts get their real colour, bounds and text on every poll in
		// run.
		lBattTimeRemaining.setBackground(myLightGray);
		lBattTimeRemaining.setVisible(false);
		add(lBattTimeRemaining);

	//****** Load ****************************************************************

		lPercentLoad	   = new Label(" ", Label.CENTER);
		lPercentLoad.setBackground(myLightGray);
		lPercentLoad.setVisible(false);
		add(lPercentLoad);

		// *** Catch any exceptions and assign default strings. ***

		String text;
		
		try
		{
			// A missing key throws MissingResourceException and a null bundle throws
			// NullPointerException. Both are caught, so the English default is used.
			text = rBundle.getString("ups");
		}
		catch(Exception e)
		{
			text = "UPS";
		}
		
		lUPS               = new Label(text, Label.CENTER);
		lUPS.setBackground(myLightGray);
		add(lUPS);
		
		try
		{
			text = rBundle.getString("volts");
		}
		catch(Exception e)
		{
			text = "Volts";
		}
		
		// Both meter header labels share the same "volts" text.
		lVoltsIn           = new Label(text, Label.CENTER);
		lVoltsIn.setBackground(myLightGray);
		add(lVoltsIn);

		lVoltsOut          = new Label(text, Label.CENTER);
		lVoltsOut.setBackground(myLightGray);
		add(lVoltsOut);

		// Hidden until the first good poll, so the wait message is not covered by empty labels.
		lUPS.setVisible(false);
		lVoltsIn.setVisible(false);
		lVoltsOut.setVisible(false);

		// getImage returns at once. Each path resolves against the page's URL, and loading
		// finishes later.
		boost			= getImage(getDocumentBase(),"images/Aboost.gif");
		boost_grey		= getImage(getDocumentBase(),"images/Iboost.gif");
		buck			= getImage(getDocumentBase(),"images/Abuck.gif");
		buck_grey		= getImage(getDocumentBase(),"images/Ibuck.gif");
		charger			= getImage(getDocumentBase(),"images/Acharger.gif");
		charger_grey	= getImage(getDocumentBase(),"images/Icharger.gif");
		inverter		= getImage(getDocumentBase(),"images/Ainvert.gif");
		inverter_grey	= getImage(getDocumentBase(),"images/Iinvert.gif");
		filter1			= getImage(getDocumentBase(),"images/Aifilter.gif");
		filter1_grey	= getImage(getDocumentBase(),"images/Iifilter.gif");
		filter2			= getImage(getDocumentBase(),"images/Aofilter.gif");
		filter2_grey	= getImage(getDocumentBase(),"images/Iofilter.gif");
		pc				= getImage(getDocumentBase(),"images/Outpict.gif");
		pc_grey			= getImage(getDocumentBase(),"images/OutpictG.gif");
		power			= getImage(getDocumentBase(),"images/Inpict.gif");
		power_grey		= getImage(getDocumentBase(),"images/InpictG.gif");
		EBMcharge		= getImage(getDocumentBase(),"images/Abmchrg.gif");
		EBMrest			= getImage(getDocumentBase(),"images/Abmrest.gif");
		runtime			= getImage(getDocumentBase(),"images/Runtime.gif");
		load			= getImage(getDocumentBase(),"images/Load.gif");

	// *** Create the Lightweight Container  ***

		container = new LightweightContainer(this);

	//*** Allocate objects ***

	// *** Boost ***

		try
		{
			text = rBundle.getString("boost");
		}
		catch(Exception e)
		{
			text = "Boost";
		}

		// For a 600x400 applet: x = 300 - 36 = 264 and y = 60, so the boost icon is centred
		// horizontally near the top of the UPS box.
		lwBoost = new Lightweight(this, boost,boost_grey, (appletW/2) - (gifW/2), (int)(appletH * .15), gifW, gifH,text);
		// Only this icon is moved with setLocation. Every icon draws itself at the x and y given
		// to its constructor.
		lwBoost.setLocation((appletW/2) - (gifW/2), (int)(appletH * .15));
		container.add(lwBoost);
		
	// *** Buck ***
	
		try
		{
			text = rBundle.getString("buck");
		}
		catch(Exception e)
		{
			text = "Buck";
		}
		
		// Centred both ways. For 600x400: x = 264, y = (400 - 48) / 2 = 176.
		lwBuck     = new Lightweight(this, buck, buck_grey, (appletW/2) - (gifW/2), (appletH-gifH)/2, gifW, gifH,text);
		container.add(lwBuck);

	// *** Charger ***
	
		try
		{
			text = rBundle.getString("charger");
		}
		catch(Exception e)
		{
			text = "Charger";
		}
		
		// Placed one icon width inside the left edge of the UPS box. For 600 wide: 300 - 171 + 72
		// = 201.
		lwCharger  = new Lightweight(this, charger, charger_grey, (appletW/2) - (upsW/2) + gifW, (int)(appletH * 0.5740000000000001), gifW, gifH,text);
		container.add(lwCharger);

	// *** Inverter ***
	
		try
		{
			text = rBundle.getString("inverter");
		}
		catch(Exception e)
		{
			text = "Inverter";
		}
		
		lwInverter = new Lightweight(this, inverter, inverter_grey, (int)(appletW * .53), (int)(appletH * 0.5740000000000001), gifW, gifH,text);
		container.add(lwInverter);

	// *** Filter ***
	
		try
		{
			text = rBundle.getString("filter");
		}
		catch(Exception e)
		{
			text = "Filter";
		}
		
		// Both filter icons share the same "Filter" caption.
		lwFilter1  = new Lightweight(this, filter1, filter1_grey, (int)(appletW * .24), (int)(appletH * .29), gifW, gifH,text);
		container.add(lwFilter1);

		lwFilter2  = new Lightweight(this, filter2, filter2_grey, (int)(appletW * .64), (int)(appletH * .30), gifW, gifH,text);
		container.add(lwFilter2);

	// *** Output picture and Input picture ***
		
		lwPc       = new Lightweight(this, pc, pc_grey, (int)(appletW * .90), (int)(appletH * .28), (int)(appletW * .084), (int)(appletH * .250),"");
		container.add(lwPc);
		
		lwPower    = new Lightweight(this, power, power_grey, (int)(appletW * .011), (int)(appletH * .29), (int)(appletW * .084), (int)(appletH * .250),"");
		container.add(lwPower);

	// *** EBM ***

 		lwEBM      = new Lightweight3(this, EBMcharge, EBMrest, (int)(appletW * .456), (int)(appletH * .730), (int)(appletW * .078), (int)(appletH * .185));
		container.add(lwEBM);
		
	// *** Run Time and Load ***
		
		lwRuntime  = new Lightweight1(this, runtime, (int)(appletW * .28), (int)(appletH * .744), (int)(appletW * .124), (int)(appletH * .148), 1);
		container.add(lwRuntime);
		
		lwLoad     = new Lightweight1(this, load, (int)(appletW * 0.5850000000000001), (int)(appletH * .744), (int)(appletW * .124), (int)(appletH * .148), 2);
		container.add(lwLoad);

		// The labels above were added under the applet's default layout. BorderLayout is set
		// afterwards and places only the container in the centre, while the label bounds are set
		// by hand in run and paint.
		setLayout(new BorderLayout());				// LayoutManager
		setBounds(0,0,appletW,appletH);				// Sets the size
		add(container, "Center");					// Adds the container
		// The first paint shows the "please wait" message until a poll succeeds.
		m_paintMessage = MSG_READ;
		
		showComponents(false);
		
		// SymFocus forwards focus loss on the applet to pwrscope_FocusLost, which does nothing.
		SymFocus aSymFocus = new SymFocus(this);
		this.addFocusListener(aSymFocus);
	}

  /**
   * Empty handler. It is the only target SymFocus calls.
   */
  void pwrscope_FocusLost(FocusEvent event)
   {
   }

		/**
		 * Loops until stop halts the thread. A good read is followed by a 20-second sleep, a
		 * failed one by a 30-second sleep.
		 */
		public void run()
	{
		while (true) // poll Forever
		{
			BufferedReader read_data = null;
			try
			{
				// Open Comms
				URL recv_url = new URL(getDocumentBase(), "/CPMAGENT/PWRSCOPE.CPM");
				URLConnection connection = recv_url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				// getInputStream already opens the connection, so the later connect() call has
				// nothing left to do.
				read_data = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				connection.connect();

				// Expected line order: input actual, normal and colour; output actual, normal and
				// colour; load and colour; run time and colour; battery state; then buck, boost,
				// rectifier and inverter flags. A short response makes readLine return null, so
				// trim throws, and a non-number throws NumberFormatException. Both end in the
				// catch below.
				ActualInputVoltage   = Integer.parseInt((read_data.readLine()).trim());
				NormalInputVoltage   = Integer.parseInt((read_data.readLine()).trim());
				InputVoltageColor    = read_data.readLine().trim();

				// A positive input voltage lights the input picture and the input filter. A value
				// of 0 or less greys them.
				if(ActualInputVoltage > 0)
				{
					lwFilter1.setImageEnabled(true);
					lwFilter2.setImageEnabled(true);
					lwPower.setImageEnabled(true); 
				}
				else
				{
					lwFilter1.setImageEnabled(false);
					lwFilter2.setImageEnabled(true);
					lwPower.setImageEnabled(false);
				}
				
				ActualOutputVoltage  = Integer.parseInt((read_data.readLine()).trim());
				NormalOutputVoltage  = Integer.parseInt((read_data.readLine()).trim());
				OutputVoltageColor   = read_data.readLine().trim();

				if ( ActualOutputVoltage > 0)
				{
					lwPc.setImageEnabled(true);
				}
				else
				{
					lwPc.setImageEnabled(false);
				}
				
				// PercentLoad must be an integer. RunTime is kept as raw text and shown as
				// received.
				PercentLoad          = Integer.parseInt((read_data.readLine()).trim());
				PercentLoadColor     = read_data.readLine().trim();

				RunTime              = read_data.readLine().trim();
				RunTimeColor         = read_data.readLine().trim();

				ebmStatus            = read_data.readLine().trim();
				// The battery icon reads this word when it is painted. REST, FLOAT, CHARGE and
				// DISCHARGE each get their own caption.
				lwEBM.setEBMStatus(ebmStatus);

				// Each flag drives its icon here and the colour of its pipes in paint.
				buckEnabled   = read_data.readLine().trim().equals("1");
				lwBuck.setImageEnabled(buckEnabled);

				boostEnabled  = read_data.readLine().trim().equals("1");
				lwBoost.setImageEnabled(boostEnabled);

				rectifierEnabled = read_data.readLine().trim().equals("1");
				lwCharger.setImageEnabled(rectifierEnabled);

				inverterEnabled = read_data.readLine().trim().equals("1");
				lwInverter.setImageEnabled(inverterEnabled);

				// Maps the colour word to an AWT colour. For example, "YELLOW" turns the run-time
				// label background yellow on this poll.
				if(RunTimeColor.equals("RED") )
				{
					runtimeColor = Color.red;
				}
				else if(RunTimeColor.equals("YELLOW") )
				{
	  				runtimeColor = Color.yellow;
				}
				else if(RunTimeColor.equals("GREEN") )
				{
	 				runtimeColor = Color.green;
				}
				if(PercentLoadColor.equals("RED") )
				{
					loadColor = Color.red;
				}
				else if(PercentLoadColor.equals("YELLOW") )
				{
	  				loadColor = Color.yellow;
				}
				else if(PercentLoadColor.equals("GREEN") )
					{
	 				loadColor = Color.green;
					}

				// The labels are updated on every poll. The run-time box spans x from 29% to 35.5%
				// of the width, leaving room for "min" at 36%.
				lBattTimeRemaining.setBackground(runtimeColor);
				lBattTimeRemaining.setBounds((int)(appletW * .29), (int)(appletH * 0.8200000000000001), (int)(appletW * .065), (int)(appletH * .059));
				lBattTimeRemaining.setText(RunTime);
	  
				lPercentLoad.setBackground(loadColor);
				lPercentLoad.setBounds((int)(appletW * .60), (int)(appletH * 0.8200000000000001), (int)(appletW * .065),(int)(appletH * .059));
				lPercentLoad.setText(Integer.toString(PercentLoad));
		  
				read_data.close();

				// Cleared before the repaint so the next paint draws the diagram instead of a
				// message.
				m_paintMessage = MSG_NONE;
				// Repaints after every good read, so the pipes, meters and icons show this poll's
				// flags, voltages and colours, and the diagram replaces an earlier error message.
				repaint();
				// Shows the labels after every good read, including the first one, which ends the
				// wait phase.
				showComponents(true);
				Thread.sleep(20000); //20 seconds
			}
			catch(Exception e)
			{
				// Any failure lands here: network, parsing, a missing line, or an interruption of
				// the sleep above.
				String text;
				try
				{
					text  = rBundle.getString("jcreaderrmsg");
				}
				catch(Exception re)
				{
					text  = "An error occured while reading the data. \n";
				}

				System.err.println(text);
				System.err.println(e.toString());
				// Closes the stream that the failed read left open.
				try
				{
					if (read_data != null)
						read_data.close();
				}
				catch(Exception ce)
				{
					System.err.println(ce.toString());
				}
				// The next paint shows the read error message in place of the diagram.
				m_paintMessage = MSG_READERR;
				repaint();
				try
				{
					// Waits longer after a failure than after a success before retrying.
					Thread.sleep(30000); //30 seconds
				}
				catch(Exception ee)
				{
					System.err.println(ee.toString());
				}
			}
		}
	}

/**
 * Shows or hides both readouts and the three header labels together.
 */
public void showComponents(boolean visible){
	lBattTimeRemaining.setVisible(visible);
	lPercentLoad.setVisible(visible);
	lUPS.setVisible(visible);
	lVoltsIn.setVisible(visible);
	lVoltsOut.setVisible(visible);
}
  
	public void start()
	{
		// Guards against a second start launching a second poller while one is running.
		if (poll==null)
		{
			poll = new Thread(this);
			poll.start();
		}
	}
	public void stop()
	{
		if (poll != null)
		{
			// Halts the thread and clears the field, so a later start creates a fresh poller.
			poll.stop();
			poll = null;
		}
	}

	/**
	 * Paints the whole diagram: the box, the two meters, the pipes coloured by the polled flags,
	 * and then the icons over the pipe ends. It keeps a reference to the applet to read its sizes
	 * and data.
	 */
	static class LightweightContainer extends Container
	{
		private pwrscope outer;
		
		public LightweightContainer(pwrscope outer)
		{
			this.outer = outer;
			// Fixed to the applet size captured in init.
			setBounds(0,0,outer.appletW,outer.appletH);
		}

		/**
		 * For 600x400 with pipeW 7: from 336 to 384, mid = 24. It draws right from 335 at y 80 for
		 * 25 px, down from x 357 for 50 px, then right at y 124 for 28 px, ending at 384.
		 */
		void boost_filter2(Graphics g , Color color , int startX, int endX)
		// From boost to filter2
		{
			int mid = (endX - startX + 1)/2;
			
 			horizontalPipe(g , startX - 1 , (int)(outer.appletH * .20) , mid+1 , color);
  			verticalPipe(g , startX + mid - outer.pipeW/2 , (int)(outer.appletH * .20) , (int)(outer.appletH * .125) , color);
 			horizontalPipe(g , startX + mid - outer.pipeW/2 , (int)(outer.appletH * .31) , mid + outer.pipeW/2 +1 , color);
		}

		/**
		 * Leaves the buck at 49.5% height, rises to 37.4%, then runs right into the output filter.
		 */
		void buck_filter2(Graphics g , Color color , int startX, int endX)
		// From buck to filter2
		{
			int mid = (endX - startX)/2;
  			horizontalPipe(g , startX - 1 , (int)(outer.appletH * .495) , mid + outer.pipeW/2 +1 , color);
  			verticalPipe(g , startX + mid - outer.pipeW/2 , (int)(outer.appletH * .374) , (int)(outer.appletH * .139) , color);
			horizontalPipe(g , startX + mid + 1 , (int)(outer.appletH * .374) , mid , color);
		}

		/**
		 * Runs right at 62% height from the charger, then drops 11.5% of the height into the top
		 * of the battery icon.
		 */
		void charger_ebm(Graphics g , Color color , int startX, int endX)
		// From charger to ebm
		{
			int w = endX - startX;
			horizontalPipe(g , startX - 1 , (int)(outer.appletH * .620) , w , color);
 			verticalPipe(g , startX + w - outer.pipeW/2 , (int)(outer.appletH * .620) , (int)(outer.appletH * .115) , color);
		}

		/**
		 * Rises from the battery top to 62% height, then runs right to the inverter. It starts
		 * half a pipe past the riser so the two pieces meet.
		 */
		void ebm_inverter(Graphics g , Color color , int startX, int endX)
		// From ebm to inverter
		{
 			verticalPipe(g , startX , (int)(outer.appletH * .620) , (int)(outer.appletH * .115) , color);
  			horizontalPipe(g , startX + outer.pipeW/2 +1 , (int)(outer.appletH * .620) , (endX - startX) - (outer.pipeW/2) , color);
		}

		/**
		 * Picks the fill colour from the input colour word. An unknown word keeps the Graphics'
		 * current colour.
		 */
		void fillPowerIn(Graphics g, int rectX, int rectY)
		// Fill the power-in bar
		{
			if(outer.InputVoltageColor.equals("RED") )
			{
				g.setColor(Color.red);
			}
			else if(outer.InputVoltageColor.equals("YELLOW") )
			{
				g.setColor(Color.yellow);
			}
			else if(outer.InputVoltageColor.equals("GREEN") )
			{
				g.setColor(Color.green);
			}		
	
			// Bar height = appletH × 0.774 × actual / (int)(normal × 1.2), so the full 77.4% scale
			// is 120% of normal. For 400 px high at 120 V of 120: 37152 / 144 = 258 px. The
			// division is done in double, so a normal value of 0 throws no ArithmeticException.
			int barHeight = (int)( (outer.appletH * .774 * outer.ActualInputVoltage) / (int)(outer.NormalInputVoltage * 1.2));

			// Grows upward from rectY. The +1 keeps a one-pixel bar at zero voltage.
			g.fillRect(rectX,rectY-barHeight,(int)(outer.appletW * .083)+1,barHeight+1);
		}

		void fillPowerOut(Graphics g, int rectX, int rectY)
		// Fill the power-out bar
		{
			if(outer.OutputVoltageColor.equals("RED") )
			{
				g.setColor(Color.red);
			}
			else if(outer.OutputVoltageColor.equals("YELLOW") )
			{
				g.setColor(Color.yellow);
			}
			else if(outer.OutputVoltageColor.equals("GREEN") )
			{
				g.setColor(Color.green);
			}		
		
			// Same scaling as the input meter, using the output voltages.
			int barHeight=(int)( (outer.appletH * .774 * outer.ActualOutputVoltage) / (int)(outer.NormalOutputVoltage * 1.2));
			
			g.fillRect(rectX,rectY-barHeight,(int)(outer.appletW * .083)+1,barHeight+1);
		}

		/**
		 * Runs right from the input filter at 30.7% height, rises to 20%, then runs right into the
		 * boost icon.
		 */
		void filter1_boost(Graphics g ,Color color, int startX, int endX)
		// From filter1 to boost
		{
			int mid = (endX-startX)/2;
  			horizontalPipe(g , startX - 1 , (int)(outer.appletH * .307) , mid + outer.pipeW/2 + 1 , color);
 			verticalPipe(g , startX + mid - outer.pipeW/2 , (int)(outer.appletH * .2) , (int)(outer.appletH * .12) , color);
			horizontalPipe(g , startX + mid + 1 , (int)(outer.appletH * .2) , mid , color);
		}

		/**
		 * Runs right from the input filter at 37.4% height, drops 14.5% of the height, then runs
		 * right into the buck icon.
		 */
		void filter1_buck(Graphics g , Color color , int startX, int endX)
		// From filter1 to buck
		{
			int w = endX - startX;
			int mid = w/2;
 			horizontalPipe(g , startX - 1 , (int)(outer.appletH * .374) , mid , color);
			verticalPipe(g , startX + mid - outer.pipeW/2 , (int)(outer.appletH * .374) , (int)(outer.appletH * .145) , color);
			horizontalPipe(g , startX + mid - outer.pipeW/2 , (int)(outer.appletH * .495) , mid + outer.pipeW/2 +1 , color);
		}

		/**
		 * Drops from below the middle of the input filter to 62.2% height, then runs right to the
		 * charger.
		 */
		void filter1_charger(Graphics g , Color color , int startX, int endX)
		// From filter1 to charger
		{
			int w = endX - startX;
			verticalPipe(g , startX - outer.pipeW/2 , (int)(outer.appletH * 0.41000000000000003) - 1 , (int)(outer.appletH * 0.23399999999999999) + 1 , color);
 			horizontalPipe(g , startX - outer.pipeW/2 , (int)(outer.appletH * .622) , w + outer.pipeW/2 + 1 , color);
		}

		/**
		 * The straight path between the two filters, used when neither boost nor buck is active.
		 */
		void filter1_filter2(Graphics g , Color color , int rectx, int rectW)
		// From filter1 to filter2
		{
			horizontalPipe(g , rectx - 1 , (int)(outer.appletH * .340) , rectW + 2 , color);
		}

		void filter2_output(Graphics g , Color color , int startX, int endX)
		// From filter2 to PC/Output
		{
			horizontalPipe(g , startX , (int)(outer.appletH * .340) , endX - startX , color);
		}

		/**
		 * fill3DRect with raised=false draws a sunken bevel. Then the last column is overdrawn
		 * light grey, so two segments that meet show a seam. The length includes that column.
		 */
		void horizontalPipe(Graphics g, int from_x, int from_y, int length, Color color)
		// Horizontal Pipe
		{
			g.setColor(color);
			g.fill3DRect(from_x, from_y, length, outer.pipeW, false);
			g.setColor(outer.myLightGray);
  			g.fillRect(from_x + length - 1, from_y, 1, outer.pipeW);
		}

		/**
		 * Joins the right edge of the input meter to the input filter at 34% height.
		 */
		void input_filter1(Graphics g , Color color , int startX, int endX)
		// From power input to filter1
		{
			horizontalPipe(g , startX + 1 , (int)(outer.appletH * .340) , endX - startX , color);
		}

		void inverter_filter2(Graphics g , Color color , int startX, int endX)
		// From inverter to filter2
		{
			int w = endX - startX;
			horizontalPipe(g , startX - 1 , (int)(outer.appletH * .622) , w + outer.pipeW/2 + 1, color);
			verticalPipe(g , startX + w - outer.pipeW/2 - 1 , (int)(outer.appletH * 0.41000000000000003) , (int)(outer.appletH * .230) - 1 , color);
		}

		void output_pc(Graphics g , Color color , int startX, int endX)
		// From output to PC/output
		{
			horizontalPipe(g , startX + 1 , (int)(outer.appletH * .340) , endX - startX , color);
		}
      
		/**
		 * Draws either the wait or error message, or the full diagram. The pipes come first so the
		 * icons cover their ends.
		 */
		public void paint(Graphics g)
		{
			String text = new String("");
			boolean drawMessage = false;
			int halfAppletW = (outer.appletW / 2); 

			// The border is drawn before the colour is set, so it uses the Graphics' starting
			// colour.
			g.drawRect(0,0,outer.appletW-1,outer.appletH-1);

			g.setColor(Color.black);

			switch ( outer.m_paintMessage )
			{
				// MSG_NONE draws the diagram. The other two messages only draw text.
				case MSG_NONE:
					drawMessage = false;
					break;
				case MSG_READ:
					try
					{
						text = outer.rBundle.getString("readmsg");
					}
					catch(Exception e)
					{
						text = "Reading Information, please wait...";
					}

					drawMessage = true;
					break;
				case MSG_READERR:
					drawMessage = true;

					try
					{
						text = outer.rBundle.getString("readerr");
					}
					catch(Exception e)
					{
						text = "Error: Could not read data.";
					}
					break;
			}


			if (drawMessage)
			{
				Font oldFont = g.getFont();
				// The message is drawn in a 16-point bold version of the current font, which is
				// restored afterwards.
				Font newFont = new Font(oldFont.getName(), Font.BOLD, 16);
				g.setFont(newFont);
				g.drawString(text, 20, 100 + outer.dH);
				g.setFont(oldFont);
			}
			else
			{
			// *** UPS Data Object Start ************************************************  Begin

				int upsW = (int)(outer.appletW * 0.5700000000000001);	
				int upsH = (int)(outer.appletH * .85);	
				
				int gifW = (int)(outer.appletW * .12);	
				
				int upsX = (outer.appletW - upsW) / 2;	
				int upsY = (outer.appletH - upsH) / 2;	

				outer.fMetrics = g.getFontMetrics();

			// *** Boost ***	
				
				int boostX  = (halfAppletW) - (gifW/2);
				
			// *** Buck ***

				int buckX = (halfAppletW) - (gifW/2);

			// *** Filter1 and Filter2 ***

				int filter1X = (int)(outer.appletW * .24);
				
				int filter2X = (int)(outer.appletW * .64);
   
			// *** Charger ***

				int chargerX = halfAppletW - (upsW/2) + gifW;

			// *** Inverter ***
				
				int inverterX = (int)(outer.appletW * .53);

			/////////////////////////////////// Calculate Centered strings //////////////////////
     
				Font oldFont = g.getFont();
				Font newFont = new Font(oldFont.getName(), Font.PLAIN, 9);
				g.setFont(newFont);
				outer.fMetrics = g.getFontMetrics();

			// *** EBM ***
		
				int ebmX = (int)(outer.appletW * .456);
				int ebmW = (int)(outer.appletW * .078);

				g.setFont(oldFont);
		
			//////////////////////////////////////////////////////////////////////////////////

			//UPS Data Object

				g.drawRect(upsX,upsY,upsW,upsH);
				g.drawRect(upsX,upsY,upsW,(int)(outer.appletH * .06));
				outer.lUPS.setBounds(upsX + 2, upsY + 1,upsW - 2,(int)(outer.appletH*.055));

			// Input Power Meter
				int vInX = (int)(outer.appletW * .113);
				int vInY = upsY;
				int vInW = (int)(outer.appletW * 0.08700000000000001);
				g.drawRect(vInX,vInY,vInW,upsH);
				g.drawRect(vInX,vInY,vInW,(int)(outer.appletH * .06));
				outer.lVoltsIn.setBounds(vInX + 1,vInY + 1,vInW - 1,(int)(outer.appletH*.055));
				// The fill starts one pixel above the box bottom and grows upward.
				fillPowerIn(g,vInX+1,vInY + upsH - 1);
				g.setColor(Color.black);
				// The inner scale frame is inset 0.7% of the width on each side and spans 77%,
				// close to the 77.4% that the fill scale uses.
				g.drawRect(vInX+ (int)(outer.appletW * .007),(int)(outer.appletH * .145),vInW- (int)(outer.appletW * .007 * 2),(int)(outer.appletH * .770));
				// The numeric reading is drawn over the meter at 40% height.
				g.drawString(Integer.toString(outer.ActualInputVoltage),(int)(outer.appletW * .13),(int)(outer.appletH * .40));

			// Output Power Meter

				int vOutX = (int)(outer.appletW * .80);
				g.drawRect(vOutX,vInY,vInW,upsH);
				g.drawRect(vOutX,vInY,vInW,(int)(outer.appletH * .06));
				outer.lVoltsOut.setBounds(vOutX + 1,vInY + 1,vInW - 1,(int)(outer.appletH*.055));
				fillPowerOut(g,vOutX+1,vInY + upsH - 1);
				g.setColor(Color.black);
				g.drawRect(vOutX+ (int)(outer.appletW * .007),(int)(outer.appletH * .145),vInW- (int)(outer.appletW * .007 * 2),(int)(outer.appletH * .770));
				g.drawString(Integer.toString(outer.ActualOutputVoltage),(int)(outer.appletW * 0.8200000000000001),(int)(outer.appletH * .40));

			//UPS Pipes

				if(outer.rectifierEnabled)
				{
					filter1_charger(g, Color.yellow , filter1X + gifW / 2, (chargerX));
					// Ends at one third of the battery width. For 600 wide: 273 + 46 / 3 = 288.
					charger_ebm(g, Color.yellow , (chargerX + gifW), (ebmX + ebmW/3));
				}
				else
				{
					filter1_charger(g, Color.white , filter1X + gifW / 2, (chargerX));
					charger_ebm(g, Color.white , (chargerX + gifW), (ebmX + ebmW/3));
				}

				if(outer.inverterEnabled)
				{
					ebm_inverter(g, Color.yellow , ebmX+ebmW*2/3 , inverterX);
					inverter_filter2(g, Color.yellow , (inverterX + gifW), (filter2X + gifW / 2));
				}
				else
				{
					ebm_inverter(g, Color.white ,ebmX+ebmW*2/3 , inverterX);
					inverter_filter2(g, Color.white , (inverterX + gifW) , (filter2X + gifW / 2));
				}
				
				if(outer.boostEnabled)
				{
					filter1_boost(g,Color.yellow , (filter1X + gifW), boostX);
					boost_filter2(g, Color.yellow , (boostX + gifW), filter2X);
				}
				else
				{
					filter1_boost(g,Color.white , (filter1X + gifW), boostX);
					boost_filter2(g, Color.white , (boostX + gifW), filter2X);
				}

				if(outer.buckEnabled)
				{
					filter1_buck(g, Color.yellow , (filter1X + gifW), buckX);
					buck_filter2(g, Color.yellow , (buckX + gifW), filter2X);
				}
				else
				{
					filter1_buck(g, Color.white , (filter1X + gifW), buckX);
					buck_filter2(g, Color.white , (buckX + gifW), filter2X);
				}

				// The input pipes follow the input voltage rather than a flag.
				if( outer.ActualInputVoltage > 0)
				{
					// The length runs from the right edge of the input picture to the input
					// meter's left edge.
					power_input(g, Color.yellow, vInX - ((int)(outer.appletW * .011)) - ((int)(outer.appletW * .084)) + 1);
					input_filter1(g, Color.yellow, vInX + vInW, filter1X);
				}
				else
				{
					power_input(g, Color.white, vInX - ((int)(outer.appletW * .011)) - ((int)(outer.appletW * .084)) + 1);
					input_filter1(g, Color.white, vInX + vInW, filter1X);
				}

				if( outer.ActualOutputVoltage > 0)
				{
					filter2_output(g, Color.yellow, filter2X + gifW, vOutX);
					output_pc(g, Color.yellow, vOutX + vInW, (int)(outer.appletW * .9));
				}
				else
				{
					filter2_output(g, Color.white, filter2X + gifW, vOutX);
					output_pc(g, Color.white, vOutX + vInW, (int)(outer.appletW * .9));
				}

				// The direct filter-to-filter pipe is yellow only with input present and neither
				// boost nor buck active.
				if(outer.ActualInputVoltage > 0 && !outer.boostEnabled && !outer.buckEnabled)
				{
					filter1_filter2(g, Color.yellow, filter1X+gifW, filter2X-filter1X-gifW);
				}
				else
				{
					filter1_filter2(g, Color.white, filter1X+gifW, filter2X-filter1X-gifW);
				}
			////////////////////////////////////////////////////////////////////////////////
			

			// *** Paint the images over the pipes ***
				
				outer.lwBoost.paint(g);
				outer.lwBuck.paint(g);
				outer.lwInverter.paint(g);
				outer.lwCharger.paint(g);
				outer.lwFilter1.paint(g);
				outer.lwFilter2.paint(g);
				outer.lwEBM.paint(g);
				outer.lwRuntime.paint(g);
				outer.lwLoad.paint(g);
				outer.lwPc.paint(g);
				outer.lwPower.paint(g);
				super.paint(g);			// Let the container paint its parts
			}
		}

		/**
		 * Starts at the right edge of the input picture, at 1.1% + 8.4% of the width, at 34%
		 * height.
		 */
		void power_input(Graphics g , Color color, int length)
		// From power input to filter1
		{
			horizontalPipe(g , (int)(outer.appletW * .011) + ((int)(outer.appletW * .084)) -1 , (int)(outer.appletH * .340) , length , color);
		}

		/**
		 * Same as horizontalPipe turned upright. Its bottom row is overdrawn light grey to mark
		 * the segment end.
		 */
		void verticalPipe(Graphics g, int from_x, int from_y, int length, Color color)
		// Vertical Pipe
		{
			g.setColor(color);
			g.fill3DRect(from_x, from_y, outer.pipeW, length, false);
			g.setColor(outer.myLightGray);
 			g.fillRect(from_x, from_y + length - 1, outer.pipeW, 1);
		}

	}

	/**
	 * An icon with a caption. It draws the colour image when enabled and the grey one otherwise,
	 * at the coordinates given to its constructor. It starts greyed.
	 */
	static class Lightweight extends Component
	{
		private pwrscope outer;
		
		private Image image;
		private Image image_grey;
		private int x;
		private int y;
		private int width;
		private int height;
		private boolean imageEnabled;
		private String imageStr;
		

  	public Lightweight(pwrscope outer, Image img, Image imgGrey, int xCor, int yCor, int w,int h, String s) 
  	{
  		this.outer = outer;
  		
  		image=img;
  		image_grey=imgGrey;
  		imageEnabled = false;
  		x=xCor;
  		y=yCor;
  		width=w;
  		height=h;
  		imageStr = s;
  		// Each image is passed to Util.waitForImage while the component is being built.
  		Util.waitForImage(this, image);
  		Util.waitForImage(this, image_grey);
  	}

  	public Dimension getPreferredSize()
  	{
  		return(new Dimension(width, height));
  	}

  	/**
  	 * The caption is centred under the image on a baseline 3 px above its bottom edge.
  	 */
  	public void paint(Graphics g)
  	{
	  		outer.fMetrics = g.getFontMetrics();
	  		g.setColor(Color.black);

  		if (imageEnabled)
  		{
  			g.drawImage(image, x, y, width, height, this); 			
  		}
  		else
  		{
  			g.drawImage(image_grey, x, y, width, height, this); 			
  		}

  	// Uses the metrics of the Graphics' current font, which is the font the caption is drawn in.
  	int strWidth = outer.fMetrics.stringWidth(imageStr);
  	g.drawString(imageStr, x + width/2 - strWidth/2, y + height - 3);
	}
  	
	/**
	 * Only stores the flag. The new image appears on the next paint of the container.
	 */
	public void setImageEnabled(boolean bFlag)
	{
  		imageEnabled = bFlag;
	}
}

	/**
	 * The battery icon. It picks the image and caption from the polled state word. A word it does
	 * not recognise draws nothing.
	 */
	static class Lightweight3 extends Component
	{
		private pwrscope outer;
		
		private Image image;
		private Image iRest;
		private int x;
		private int y;
		private int width;
		private int height;
		private String ebmStatus;
		String text;

  	public Lightweight3(pwrscope outer, Image img, Image imgRest, int xCor, int yCor, int w,int h) 
  	{
  		this.outer = outer;
  		ebmStatus = new String();
  		
  		image = img;
  		iRest = imgRest;
  		x=xCor;
  		y=yCor;
  		width=w;
  		height=h;
  		Util.waitForImage(this, image);
  		Util.waitForImage(this, iRest);
		}

  	public Dimension getPreferredSize(){
  		return(new Dimension(width, height));
  	}

  	/**
  	 * Draws in a 9-point font and restores the old font at the end.
  	 */
  	public void paint(Graphics g)
  	{
    	Font oldFont = g.getFont();
    	Font newFont = new Font(oldFont.getName(), Font.PLAIN, 9);
    	g.setFont(newFont);
			outer.fMetrics = g.getFontMetrics();
			g.setColor(Color.black);

			// REST uses the rest image. FLOAT, CHARGE and DISCHARGE use the charge image, with
			// their captions at 4/5 of the icon height.
			if ( ebmStatus.equals("REST") )
			{
				try
				{
					text = outer.rBundle.getString("rest");
				}
				catch(Exception e)
				{
					text = "Rest";
				}

				g.drawImage(iRest, x, y, width, height, this); 			
				int strWidth = outer.fMetrics.stringWidth(text);
				g.drawString(text, x + width/2 - strWidth/2, y + height * 4/5);
			}
			else if ( ebmStatus.equals("FLOAT") )
			{
				try
				{
					text = outer.rBundle.getString("float");
				}
				catch(Exception e)
				{
					text = "Float";
				}

				g.drawImage(image, x, y, width, height, this); 			
				int strWidth = outer.fMetrics.stringWidth(text);
				g.drawString(text, x + width/2 - strWidth/2, y + height * 4/5);
			}
			else if ( ebmStatus.equals("CHARGE") )
			{				
				try
				{
					text = outer.rBundle.getString("charge");
			}
			catch(Exception e)
			{
				text = "Charge";
			}

			g.drawImage(image, x, y, width, height, this); 			
			int strWidth = outer.fMetrics.stringWidth(text);
			g.drawString(text, x + width/2 - strWidth/2, y + height * 4/5);
			}
			else if ( ebmStatus.equals("DISCHARGE") )
			{				
			g.drawImage(image, x, y, width, height, this); 			
			try
			{
				text = outer.rBundle.getString("discharge1");
			}
			catch(Exception e)
			{
				text = "Dis-";
			}

			// An empty "discharge1" string means the translation fits in one word, so only
			// "discharge2" is drawn at the usual 4/5 height.
			if(text.length() == 0)
			{				
				try
				{
					text = outer.rBundle.getString("discharge2");
				}
				catch(Exception e)
				{
					text = "charge";
				}				
				int strWidth = outer.fMetrics.stringWidth(text);
				g.drawString(text, x + width/2 - strWidth/2, y + height * 4/5);
			}
			else
			{
				// Otherwise the word is split over two lines, at 70% and 85% of the icon height.
				int strWidth = outer.fMetrics.stringWidth(text);
				g.drawString(text, x + width/2 - strWidth/2, y + (int)(height * 0.7000000000000001) + 1);

				try
				{
					text = outer.rBundle.getString("discharge2");
				}
				catch(Exception e)
				{
					text = "charge";
				}

				strWidth = outer.fMetrics.stringWidth(text);
				g.drawString(text, x + width/2 - strWidth/2, y + (int)(height * .85) + 1);
			}
			}
			g.setFont(oldFont);
		}
			/**
			 * Set by the poll thread on every read. It shows on the next paint.
			 */
			public void setEBMStatus(String s)
			{
				ebmStatus = s;
			}
}

	/**
	 * The run-time or load tile. It draws its image, a centred title and a unit next to the
	 * readout label that run places.
	 */
	static class Lightweight1 extends Component
	{
		private pwrscope outer;
		
		private Image image;
		private int x;
		private int y;
		private int width;
		private int height;
		private int iStatus;	// iStatus = 1 = Run Time, iStatus = 2, Percent Load
		private String sRunTime;
		private String sLoad;
		private String sMin;

		public Lightweight1(pwrscope outer, Image img, int xCor, int yCor, int w,int h,int status) 
		{
			this.outer = outer;
			
			image=img;
			x=xCor;
			y=yCor;
			width=w;
			height=h;
			iStatus=status;

			//*** default strings in case an exception is thrown ***

			try
			{
				// Texts are resolved once here, so the bundle must already be loaded when the tile
				// is built.
				sRunTime = outer.rBundle.getString("runtime");
			}
			catch(Exception e)
			{
				sRunTime = "Run Time";
			}

			try
			{
				sLoad    = outer.rBundle.getString("load");
			}
			catch(Exception e)
			{
				sLoad = "Load";
			}
			try
			{
				sMin     = outer.rBundle.getString("min");
			}
			catch(Exception e)
			{
				sMin = "min";
			}

			Util.waitForImage(this, image);
		}

		public Dimension getPreferredSize()
		{
			return(new Dimension(width, height));
		}

		/**
		 * Uses a 9-point font for the title and unit, then restores the old font.
		 */
		public void paint(Graphics g)
		{
			g.setColor(Color.black);

			Font oldFont = g.getFont();
			Font newFont = new Font(oldFont.getName(), Font.PLAIN, 9);
			g.setFont(newFont);

			outer.fMetrics = g.getFontMetrics();
			
			if(iStatus == 1)	// Run Time
			{
				g.drawImage(image, x, y, width, height, this); 			
				int strWidth = outer.fMetrics.stringWidth(sRunTime);
				// Titles sit at 79% of the applet height, just above the readout labels at 82%.
				g.drawString(sRunTime,x + width/2 - strWidth/2 , (int)(outer.appletH * .790));
				// "min" sits at 36% of the width, just right of the run-time label, which ends at
				// 35.5%.
				g.drawString(sMin,(int)(outer.appletW * .360),(int)(outer.appletH * .860));
			}
			else
			{
				g.drawImage(image, x, y, width, height, this); 			
				int strWidth = outer.fMetrics.stringWidth(sLoad);
				g.drawString(sLoad,x + width/2 - strWidth/2 ,(int)(outer.appletH * .790));
				// "%" sits at 67% of the width, just right of the load label, which spans 60% to
				// 66.5%.
				g.drawString("%",(int)(outer.appletW * .670), (int)(outer.appletH * .860));
			}
			
			g.setFont(oldFont);
		}
	}

	/**
	 * Passes focus loss on the applet itself to the applet's handler and ignores other sources.
	 */
	static class SymFocus extends FocusAdapter
	{
		
		private pwrscope	outer;
		
		SymFocus(pwrscope outer)
		{
			this.outer = outer;
		}
		
		public void focusLost(FocusEvent event)
		{
			Object object = event.getSource();
			if (object == outer)
				outer.pwrscope_FocusLost(event);

		}
	}

}
