/*
 * Renders the pages of a DVI document into one full-size page image and shows a scrolled window of
 * it, while also acting as the AppletContext for applets embedded by html specials. loadDocument
 * builds the document, the renderer, the magnifier and the per-page scribble array, and must run
 * before any page is shown. showPage clears the links and applets of the previous page and lets
 * the renderer draw the page; the renderer calls back callSpecial for every special, which records
 * hyper references, loads images and sets up applets. It then draws the page's scribbles on top
 * and repaints. paint copies the page image, shifted by xoff and yoff, through an offscreen
 * buffer. The mouse and key handlers change those offsets, follow the recorded references, zoom,
 * and in scribble mode add strokes and text or delete strokes.
 */
package jdvi;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the Panel holding the rendering of the dvi
 * document. It is also a AppletContext which gives applets a location
 * to be inserted.  Therefore this class can be viewed as an embedded
 * Applet.
 *
 * It should also be possible to use this class to embed a dvi
 * document into web pages as a panel or into a full fledged
 * application.
 **/
public class JDviPanel extends Panel implements Specialist,MouseMotionListener,
       MouseListener,KeyListener,AppletContext {
    // the renderer
    public JDviRenderer renderer;
    
    /** 
     *  The magnifier
     **/
    Magnifier magnifier;
    
    // The context of this object.
    JDviContext context;
    
    /**
     * whether the system properties should be used instead of the
     * properties of the context.
     **/
    public boolean useSystemProperties = false;
    
    /***
     * The image to render into for double buffering.
     **/
    transient Image offscreen;
    /**
     * The hand cursor is set by mouseMoved while the pointer is over a hyper reference; the move
     * cursor is set when it leaves one.
     */
    Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);
    
    /**
     * Keep track of the Hot area so that it won't be computed for
     * each mouse move.
     **/
    HyperRef inHot = null;
    
    /** prefix argument for go to page*/
    int praefixArg = 0;
    /**
     * Added to the typed prefix when G is pressed, so typing 5 then G goes to page index 4: typed
     * page numbers count from one while page indices count from zero.
     */
    int praefixAnchor = -1;
    
    // the color used to render links
    Color linkColor;
    
    // the color used to render targetted links
    Color targetColor;
    
    // Color tmp
    public Color tmpColor;
    
    // the document
    public JDviDocument document;
    
    // this is a stack of Positions which have been left
    // to be able to go back
    Stack history = new Stack();
    
    /**
     * the currently requested target in this document.
     **/
    private String currentTarget;
    
    /**
     * flag is set to true if the target is found. The target is
     * centered on the screen and rendered in the target color.
     **/
    private boolean targetFound = false;
    
    // the dpi reported by the DVI file.
    int trueDviDpi = 300;
    
    // dpi to be used on screen.
    int dviDpi = 120;
    
    // the image of the whole rendered page.
    public Image fullsize;
    
    // the actual position offset. paper is usally shown in the panel at
    // (dpi/2,dpi/2)
    protected int xoff = dviDpi/2;
    /**
     * The offsets are the page-image pixel shown at the panel's top-left corner: paint draws
     * fullsize at (-xoff,-yoff), and every mouse position is turned into page-image coordinates by
     * adding them. Both start at 60, half of the initial 120 dpi.
     */
    protected int yoff = dviDpi/2;
    
    // used to rember the position where the mouse was pressed, this
    // information is used by mouseDragged and MouseReleased
    int xsav,ysav;
    
    // The currently visible page
    protected int cpage=-1;
    
    // The remembered References of this page, this is wiped out
    // at each page jump.
    Vector hyperRefs = new Vector();
    
    // The list of currently visible applets.
    Vector appletsToShow = new Vector();

    // the applet currently being set up by the applet specials.
    AppletWrapper currentApplet;

    // this boolean tells whether the current applet is a new one or
    // a recycled one (from the appletHash).
    boolean appletFromHash=false;
    
    /**
     * the overall hashtable containing all applets, keyed by their
     * anchor.
     **/
    Hashtable appletHash = new Hashtable();

    /**
     * hashtable of all applets, so that they might be looked up by
     * there name.
     **/
    Hashtable appletsByName = new Hashtable();

    /**
     * the streams applets keep in this context, by their key.
     **/
    Hashtable streams = new Hashtable();

    /**
     * An array of scribble objects. One scribble for each page.
     *
     **/
    public JDviScribble scribble[];

    /**
     * The current mode, either false for normal browsing, or true for
     * scribble mode.
     **/
    boolean scribbleMode = false;
    
    /**
     * The stroke, that the user is currently drawing.
     **/
    JDviStroke cStroke = null;

    /**
     * The Rectangle selction for the batch delete.
     **/
    Rectangle cRect = null;
    
    /**
     * default constructor.
     **/
    public JDviPanel(JDviContext dc) {
        // The context is stored first because getInteger and JDviColor read their properties
        // through it.
        context = dc;
        // The null layout keeps applets, the magnifier and text areas at the positions given to
        // setLocation and setSize.
        setLayout(null);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        // Falls back to 300 when jdvi.resolution is missing or not a number; getInteger handles
        // both cases.
        trueDviDpi = getInteger("jdvi.resolution",300);
        tmpColor = JDviColor.getColor(context,"textColor",Color.blue);
        linkColor = JDviColor.getColor(context,"linkColor",Color.blue);
        targetColor = JDviColor.getColor(context,"targetColor",Color.green);
        // the dpi to be used on the screen
        dviDpi = Toolkit.getDefaultToolkit().getScreenResolution();
    }
    
    /**
     * this constructor also sets the truedpi to be used.
     **/
    public JDviPanel(JDviContext dc,int trueDpi) {
        // Overrides the resolution read from the properties; it takes effect because no document
        // is loaded yet and loadDocument uses trueDviDpi.
        this(dc);
        trueDviDpi = trueDpi;
    }
    
    /**
     * this constructor loads the dvi document at the given URL, using
     * the URL itself as extra path.
     **/
    public JDviPanel(JDviContext jdviContext,URL filename) 
        throws FileNotFoundException,IOException {
        // The document URL string itself serves as the extra font path, so fonts are looked up
        // beside the document first.
        this(jdviContext,filename,filename.toString());
    }
    
    /**
     * this constructor loads the dvi document at the given URL and
     * adds an extra path for fonts.
     **/
    public JDviPanel(JDviContext jdviContext,URL filename, String extraPath)
        throws FileNotFoundException,IOException {
        this(jdviContext);
        // Loading happens in the constructor, so the panel can show pages as soon as it is built.
        loadDocument(filename, extraPath);
    }
    
    /**
     * this methods adds a stroke to the current scribble page or
     * creates a new scribble page element. This method is used to add
     * a stroke, a TextLabel or anything that is paint-able, therefore
     * implementing JDviScribbable. This method should always be used
     * to add such objects on a page.
     **/
    private void addStroke(JDviScribbable stroke) {
        // Scribble pages are created lazily on the first stroke of a page. This needs loadDocument
        // to have sized the array and a page to be shown, since cpage starts at -1.
        if(scribble[cpage]==null) 
            scribble[cpage] = new JDviScribble();
        scribble[cpage].addStroke(stroke);
    }
    
    /**
     * this is a quick method to step back in history.
     **/
    public void back() {
        // The popped offsets are restored before showPage so the page is rendered and shown at the
        // old scroll position; showPage pushes nothing itself.
        if (!history.empty()) {
            Position p = (Position) history.pop();
            int next = p.page;
            xoff = p.xoff;yoff = p.yoff;
            showPage(next);
        }
        // When the pop empties the stack, the current position is pushed again, so further presses
        // of B return to this position instead of finding nothing.
        if (history.empty()) 
            history.push(new Position(cpage,xoff,yoff));
    }
    
    /**
     * This method is used for the interpretation of the special
     * commands in the dvi file.  The type of the special is
     * recognized and appropriate actions are taken.  Supported are
     * 'PSfile' to add images and the html tags 'a name', 'a href',
     * 'applet', 'param', '/applet' and '/a'. An 'applet' command must
     * be followed by 'param' commands et al. as in the original Html
     * specification.
     *
     * @param g is the Graphics object on which the special is to be
     * processed.
     * @param xp is the x-position of this special.
     * @param yp is the y-position of this special.
     * @param special is the string containing the command.
     * @param anchor the anchor used if this is a logical object (like
     * applet).
     **/
    public void callSpecial(Graphics g,int xp, int yp,String special,int anchor) {
        // Space, quote and equals all split tokens, so a special like PSfile="fig.ps" llx=0 yields
        // PSfile, fig.ps, llx and 0.
        StringTokenizer st = new StringTokenizer(special," \"=");
        if (st.hasMoreTokens()) {
            String cmd = st.nextToken();            
            if (cmd.startsWith("PSfile")) {
                System.out.println("SPECIAL:\n" + special + " dpi="+trueDviDpi);
                int ury=0,lly=0,urx=0,llx=0;
                int rwi = 0,rhi = 0;
                // The extension is cut but the dot kept, e.g. fig.eps becomes fig., and each image
                // format is appended later; a name without a dot becomes empty because lastIndexOf
                // returns -1.
                String filename = st.nextToken();
                filename = filename.substring(0,filename.lastIndexOf(".")+1);
                // Each recognised key consumes the next token as its integer value; any other key
                // aborts the whole special, so nothing is drawn for it.
                while (st.hasMoreTokens()) {
                    String cc = st.nextToken();
                    if (cc.startsWith("urx")) {
                        urx = Integer.parseInt(st.nextToken());
                    } else if (cc.startsWith("ury")) {
                        ury = Integer.parseInt(st.nextToken());
                    } else if (cc.startsWith("llx")) {
                        llx = Integer.parseInt(st.nextToken());
                    } else if (cc.startsWith("lly")) {
                        lly = Integer.parseInt(st.nextToken());
                    } else if (cc.startsWith("rwi")) {
                        rwi = Integer.parseInt(st.nextToken());
                    } else if (cc.startsWith("rhi")) {
                        rhi = Integer.parseInt(st.nextToken());
                    } else {
                        System.err.println("Unknown token: "+cc+" in special.");
                        return ;
                    }
                }
                // Sizes are computed in integer arithmetic with truncation, from tenths of a point
                // (720 per inch) to screen pixels.
                int h,w;

                // rwi and rhi are given in tenths of a point
                if (rhi != 0) {
                    // Example: rhi=1440 (144pt, two inches) at dviDpi 120 gives h = 1440*120/720 =
                    // 240 pixels. Without rhi, the height follows the bounding box aspect ratio:
                    // box 0 0 200 100 with rwi=1440 gives 100*1440*120/(200*720) = 120.
                    h = rhi*dviDpi/(72*10);
                } else {
                    h = (ury-lly)*rwi*dviDpi/((urx-llx)*72*10);
                }
                if (rwi !=0) {
                    // The width is derived the same way, from rwi directly, or from rhi and the
                    // bounding box aspect ratio when rwi is zero.
                    w = rwi*dviDpi/(72*10);
                } else {
                    w = (urx-llx)*rhi*dviDpi/((ury-lly)*72*10);
                }
                
                // the image formats to try, separated by ';'
                StringTokenizer formats= 
                    new StringTokenizer(context.getProperty("jdvi.image.formats","gif;jpg"),";");
                // basepic stays null until one format loads, which ends the loop over formats.
                Image basepic=null;
                MediaTracker tracker;
                while (formats.hasMoreTokens() & basepic == null) {
                    String newFN = filename + formats.nextToken();
                    System.out.println("Try loading image "+
                                       newFN+" for special");
                    
                    try {
                        // Image names are resolved relative to the document URL, so images sit
                        // beside the DVI file.
                        URL imageURL = new URL(document.document,newFN);
                        basepic = context.getImage(imageURL);
                        if (basepic!=null) {
                            // The tracker waits for the image synchronously during rendering,
                            // using the page number as its ID. An error or abort resets basepic,
                            // so the next format is tried.
                            tracker = new MediaTracker(this);
                            tracker.addImage(basepic, cpage);
                            tracker.waitForID(cpage);
                            if ((tracker.statusID(cpage,false) &
                                 (MediaTracker.ERRORED|
                                  MediaTracker.ABORTED))!=0) {
                                basepic = null;
                            } else {
                                // The image is scaled to w by h and placed with its bottom-left
                                // corner at the special's position, reaching from yp-h up to yp.
                                g.drawImage(basepic,xp,yp-h,w,h,null);
                            }
                        }
                    } catch (MalformedURLException e) {
                        System.err.println("Image "+newFN+" : "+e);
                    } catch (InterruptedException e) {
                        basepic = null;
                        System.err.println("Image loading: "+e);
                    }
                }
                if (basepic==null) {
                    // When no format loaded, an outline of the computed size marks where the image
                    // would be.
                    g.drawRect(xp,yp-h,w,h);
                }
                System.out.println("image done");
                return;
            } else if (cmd.startsWith("html")) {

                /**
                 * Main html commands recognized
                 * and analyzed by this parser.
                 **/
                StringTokenizer stm = new StringTokenizer(special," \"<>=");
                // Less-than and greater-than are now delimiters too, so html:<a href="#sec1">
                // yields html:, a, href and #sec1; the first token is skipped.
                stm.nextToken(); // html:
                String h_command = stm.nextToken();
                if (h_command.equalsIgnoreCase("A")) {
                    h_command = stm.nextToken();
                    if (h_command.equalsIgnoreCase("name")) {
                        h_command = stm.nextToken();
                        // Only the name equal to the requested target is highlighted. The current
                        // color is saved in tmpColor and the target color stays on until /a
                        // restores it.
                        if (h_command.equals(currentTarget)) {
                            targetFound = true;
                            tmpColor = renderer.getCurrentColor();
                            renderer.setCurrentColor(targetColor);
                            // center the targetted link.
                            yoff = yp-(getSize().height/2);
                            Enumeration en = appletsToShow.elements();
                            while (en.hasMoreElements()) {
                                AppletWrapper wrapper = (AppletWrapper)en.nextElement();
                                wrapper.setPosition(xoff,yoff,dviDpi);
                            }
                        }
                        return;
                    } else if (h_command.equalsIgnoreCase("href")) {
                        h_command =  stm.nextToken();
                        // A leading hash is stripped so that local references match the keys of
                        // targetHash; other targets stay as written and mouseClicked treats them
                        // as applet calls or URLs.
                        if (h_command.startsWith("#")) {
                            h_command = h_command.substring(1);
                        }
                        startNewLink(h_command,xp,yp);
                        return;
                    }
                }
                if (h_command.equalsIgnoreCase("applet")){
                    // Applets are keyed by the anchor of their special, so rendering the same page
                    // again reuses the existing instance with its state instead of creating a new
                    // one.
                    Integer anchorKey = new Integer(anchor);
                    if (!appletHash.containsKey(anchorKey)) {
                        h_command = stm.nextToken();
                        // The code attribute must come first, right after the applet tag;
                        // otherwise the special is skipped.
                        if (!h_command.equalsIgnoreCase("code")) {
                            System.err.println("No code tag in applet special at first position: "+
                                               special);
                            return;
                        }
                        h_command=stm.nextToken();
                        // strip off the ending ".class"
                        if (h_command.endsWith(".class")) 
                            h_command = h_command.substring(0,(h_command.length()-6));
                        System.out.println("looking for applet "+h_command);
                        try {
                            // The class is looked up without initialising it, through this class's
                            // own loader, so applet classes must be reachable from the viewer's
                            // classpath.
                            Class ac = Class.forName(h_command, false,
                                                     JDviPanel.class.getClassLoader());
                            if (!Applet.class.isAssignableFrom(ac)) {
                                System.err.println("could not load "+h_command+
                                                   ": not an applet");
                                currentApplet = null;
                                return;
                            }
                            // newInstance needs an accessible no-argument constructor; any failure
                            // leaves currentApplet null, so later param specials only report an
                            // error.
                            currentApplet = new AppletWrapper(context,this, (Applet)ac.newInstance(),
										  cpage,anchor,
										  xp,yp);
                        } catch (ClassNotFoundException e) {
                            System.err.println("could not load "+h_command+":"+e);
                            currentApplet = null;
                            return;
                        } catch (InstantiationException e) {
                            System.err.println("could not instanciate "+
                                               h_command+":"+e);
                            currentApplet = null;
                            return;
                        } catch (IllegalAccessException e) {
                            System.err.println("Illegal access "+h_command+":"+e);
                            currentApplet = null;
                            return;
                        }
                        System.out.println("Applet out there ");
                        // The remaining attributes are scanned in any order. For WIDTH and HEIGHT
                        // the last two characters are cut as a unit, e.g. 100pt becomes 100.0,
                        // without converting the unit.
                        while (stm.hasMoreTokens()) {
                            h_command = stm.nextToken();
                            if (h_command.equalsIgnoreCase("WIDTH")) {
                                // the last two characters are the unit
                                h_command=stm.nextToken();
                                h_command=h_command.substring(0,h_command.length()-2);
                                currentApplet.width = Double.valueOf(h_command).doubleValue();

                                System.out.println("WIDTH="+currentApplet.width);
                            } else if (h_command.equalsIgnoreCase("HEIGHT")) {
                                h_command=stm.nextToken();
                                h_command=h_command.substring(0,h_command.length()-2);
                                currentApplet.height = Double.valueOf(h_command).doubleValue();
                                System.out.println("HEIGHT="+currentApplet.height);
                            } else if (h_command.equalsIgnoreCase("NAME")) {
                                currentApplet.name = stm.nextToken(); 
                            } 
                        }
                        if (currentApplet!= null) {
                            currentApplet.applet.setStub(currentApplet);
                            currentApplet.applet.setBackground(Color.white);
                            // Registering by anchor enables reuse on the next render; registering
                            // by name serves getApplet and the applet: links.
                            appletHash.put(new Integer(anchor),currentApplet);
                            appletsByName.put(currentApplet.name,
                                              currentApplet.applet);
                        }
                    } else {
                        // A recycled applet; the flag makes /applet skip init, so init runs only
                        // once per instance while start runs on every render.
                        currentApplet = (AppletWrapper) appletHash.get(anchorKey);
                        appletFromHash = true;
                        System.out.println("applet from hash");
                    }
                    if (currentApplet!=null) {
                        // The stored position is refreshed on every render because the special's
                        // position depends on the render dpi.
                        currentApplet.xp = xp;
                        currentApplet.yp = yp;
                        currentApplet.applet.setLocation(xp,yp);
                    }
                } else if (h_command.equalsIgnoreCase("param")){
                    // Name and value default to empty strings when the param special lacks them.
                    String nameP="", valueP="";
                    while (stm.hasMoreTokens()) {
                        h_command=stm.nextToken();
                        if (h_command.equalsIgnoreCase("name")) {
                            h_command = stm.nextToken();
                            nameP = h_command;
                        } else if (h_command.equalsIgnoreCase("value")) {
                            h_command = stm.nextToken();
                            valueP = h_command;
                        }
                    }
                    if (currentApplet!=null) {
                        currentApplet.setParameter(nameP,valueP);
                    } else {
                        System.err.println("Parameter found but No current applet!");
                    }
                } else if (h_command.equalsIgnoreCase("/applet")) {
                    if (currentApplet!= null) {
                        // The applet stays hidden while it is added, initialised, started and
                        // positioned from the current offsets, and appears only once it is in
                        // place.
                        currentApplet.applet.setVisible(false); // not visible yet
                        // now add this applet to the container
                        this.add(currentApplet.applet);
                        appletsToShow.addElement(currentApplet);
                        if (!appletFromHash) 
                            currentApplet.applet.init(); 
                        currentApplet.applet.start();
                        currentApplet.setPosition(xoff,yoff,dviDpi);
                        currentApplet.applet.setVisible(true);
                        // Clearing currentApplet makes stray param specials after /applet report
                        // an error instead of changing a finished applet.
                        currentApplet = null;
                        appletFromHash = false;
                    }
                } else if (h_command.equalsIgnoreCase("/a")) {
                    // Ends any open link; if the link was the requested target, the color saved at
                    // the name anchor is restored and currentTarget is emptied, so a later render
                    // of this page no longer highlights it.
                    closeNewLink(g);
                    if (targetFound) {
                        targetFound = false;
                        currentTarget = "";
                        renderer.setCurrentColor(tmpColor);
                    }
                }
            }
        }
	
    }

    private void closeNewLink(Graphics g) {
        // Acts only while a link is open, restoring the color saved in startNewLink.
        if (renderer.currentRef != null) {
            renderer.setCurrentColor(tmpColor);
            renderer.currentRef = null;
        }
    }
    
    /**
     * Call this to flush all fonts from the memory.
     **/
    public void flushFonts() {
        renderer.flushFonts();
    }
    
    /**
     * Names come from the NAME attribute of applet specials.
     */
    public Applet getApplet(String name) {
        return (Applet)appletsByName.get(name);
    }
    
    public Enumeration getApplets() {
        return appletsByName.elements();
    }
    
    /**
     * Always returns null.
     */
    public AudioClip getAudioClip(URL R) {
        // audio clips are not supported
        return null;
    }
    
    /**
     * Image loading is left to the context, which also serves the PSfile specials.
     */
    public Image getImage(URL R) {
        return context.getImage(R);
    }

    public void setStream(String key, InputStream stream) {
        // The key is shared by all applets of this panel; setting an existing key replaces its
        // stream.
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream)streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
    
    /**
     * Get an integer property with some tolerance against errors on
     * the property level; the default is used if the property cannot
     * be parsed.
     **/
    private int getInteger(String s,int defaultInt) {
        // Asking with the default "xxx" makes a missing property fail parsing, so both a missing
        // and a malformed value fall back to defaultInt. The outer catch returns the default for
        // any other throwable without a message.
        int retInt = defaultInt;
        try {
            try {
                retInt = Integer.parseInt(context.getProperty(s,"xxx"));
            } catch (NumberFormatException e) {
                System.err.println("Formaterror while parsing "+s+
                                   "="+context.getProperty(s)+
                                   " as an integer using default "+
                                   defaultInt+" insead");
                retInt = defaultInt;
            }
        } catch(Throwable rt) {
        }
        return retInt;
    }
    
    /**
     * returns the number of pages in this Panel.
     **/
    public int getNumberOfPages() {
        // Needs a loaded document.
        return document.page.length;
    }
    
    /**
     * Goto the page with the Number pgn. The previous position is
     * remembered in the history Stack, so that jump back is possible.
     **/
    public void gotoPage(int pgn) {
        // The position pushed may have cpage -1 when no page has been shown yet.
        history.push(new Position(cpage,xoff,yoff));
        showPage(pgn);
        return;
    }
    
    /**
     * Goto the target with 'name' name if possible
     * @param name is the name of the target
     * @return true if the name was found as a target false otherwise.
     **/
    public boolean gotoTarget(String name) {
        // targetHash maps target names to page numbers. currentTarget is set before the jump so
        // that the render of that page finds the name anchor and centres and highlights it.
        Integer intpage = (Integer) document.targetHash.get(name);
        if (intpage!=null) {
            currentTarget = name;
            gotoPage(intpage.intValue());
            return true;
        }
        return false;
    }
    
    /**
     * drops the offscreen image, so that it is created again in the
     * new size.
     **/
    public void invalidate() {
        // A resize invalidates the panel; dropping the buffer makes paint create it again at the
        // new panel size.
        super.invalidate();
        offscreen = null;
    }
    
    /**
     * keyboard commands.
     *
     *  N,'space','CR' Next page
     *  P,'backspace'  Previous page
     *  B              Back in history
     *  digits         prefix argument
     *  G              Goto page given by the prefix argument
     *  S              toggle scribble mode
     *  '='            zoom in
     *  '-'            zoom out
     *  arrow keys     move the page
     **/
    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        
        if (code==KeyEvent.VK_N||code==KeyEvent.VK_SPACE||
            code==KeyEvent.VK_ENTER) {
            nextPage();
        } else if (code==KeyEvent.VK_P||code==KeyEvent.VK_BACK_SPACE) {
            previousPage();
        } else if (code==KeyEvent.VK_B) {
            back();
        } else if (code>=KeyEvent.VK_0 && code<=KeyEvent.VK_9) {
            // Digits accumulate as a decimal number: 1 then 2 gives 12, and G then goes to page
            // index 11.
            praefixArg = 10*praefixArg + code - KeyEvent.VK_0;
        } else if (code == KeyEvent.VK_G) {
            // The prefix is reset after each jump. G without digits requests page -1, which
            // showPage ignores, although a history entry is still pushed.
            gotoPage(praefixArg+praefixAnchor);
            praefixArg = 0;
        } else if (code == KeyEvent.VK_S) {
            // Toggling only changes how mouse presses are handled; the repaint and the message
            // show the switch.
            scribbleMode = !scribbleMode;
            repaint();
            if (scribbleMode) {
                context.inform("scribble mode on");
            } else {
                context.inform("scribble mode off");
            }
        } else {
            // Zoom in is allowed while the screen dpi stays more than 10 below the document
            // resolution, so with 300 it is refused from 290 upward.
            if (code==KeyEvent.VK_EQUALS && dviDpi<trueDviDpi-10) {
                // zoom in
                setDviDpi(dviDpi+10);
            }
            // Zoom out reacts to minus or to an undefined key code and stops at 50 dpi; each step
            // is 10 dpi and drops the page image.
            if (code==KeyEvent.VK_MINUS|code==KeyEvent.VK_UNDEFINED && dviDpi>50) {
                // zoom out
                setDviDpi(dviDpi-10);
            }
            // The arrow keys scroll by 20 pixels by changing the offsets.
            if (code==KeyEvent.VK_RIGHT)
                xoff+=20;
            if (code==KeyEvent.VK_LEFT)
                xoff-=20;
            if (code==KeyEvent.VK_DOWN)
                yoff+=20;
            if (code==KeyEvent.VK_UP)
                yoff-=20;
            // Every key not handled above re-renders the current page, which also rebuilds the
            // page image after a zoom.
            showPage(cpage);
        }
    }
    
    public void keyReleased(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent e) {
        // Typed keys are only logged.
        System.out.println("KeyCode:"+e.getKeyCode()+", KeyChar:"+e.getKeyChar());
    }
    
    /**
     * simplest way to load a document.
     **/
    public synchronized void loadDocument(URL aURL, String extraPath)
        throws FileNotFoundException,IOException {
        System.out.println("Load " + aURL.toString());
        // The extra path is put before the configured font path, with a semicolon between them, so
        // it is searched first.
        String fontPath = context.getProperty("jdvi.font.path");
        if (extraPath!=null) {
            fontPath = extraPath + ";" + fontPath;
        }
        // The document is read at the full resolution, while the renderer draws at screen dpi. The
        // magnifier works on the document, and the scribble array gets one empty slot per page.
        document = new JDviDocument(context,aURL,fontPath,trueDviDpi);
        renderer = new JDviRenderer(this,document,dviDpi);
        magnifier = new Magnifier(document);
        context.inform("loading done");
        scribble = new JDviScribble[document.page.length];
    }

    /**
     * On mouse click this panel looks for a hyper reference and if
     * possible jumps to it, calls the applet method named by it, or
     * shows the document refered to.
     **/
    public void mouseClicked(MouseEvent e) {
        // Clicks are tested against the references recorded during the last render, after
        // converting to page-image coordinates with the offsets.
        Enumeration els = hyperRefs.elements();
        while (els.hasMoreElements()) {
            HyperRef lr = (HyperRef)els.nextElement();
            if (lr.hotArea.contains(e.getX()+xoff,e.getY()+yoff)) {
                // A known target name jumps within the document. A target starting with applet:
                // calls an applet method. Anything else is opened as a URL relative to the
                // document.
                Integer page = (Integer) document.targetHash.get(lr.target);
                if (page!= null) {
                    currentTarget = lr.target;
                    gotoPage(page.intValue());
                } else if (lr.target.startsWith("applet:")) {
                    // Example: applet:clock.start splits on colon and dot into applet, clock and
                    // start, and calls the public no-argument method start of the applet named
                    // clock.
                    StringTokenizer st = new StringTokenizer(lr.target,":.");
                    st.nextToken();
                    String appletName = st.nextToken();
                    Applet a = getApplet(appletName);
                    if (a!= null) {
                        Class ac = a.getClass();
                        String methodName = st.nextToken();
                        try {
                            ac.getMethod(methodName).invoke(a);
                        } catch (NoSuchMethodException ex) {
                            context.inform("No such method.");
                        } catch (IllegalAccessException ex) {
                            context.inform("No accessto method.");
                        } catch (InvocationTargetException ex) {
                            context.inform(ex.toString());
                        }
                    } else 
                        context.inform("No such applet.");
                    // The scan stops after an applet call; after a page jump or a URL it goes on,
                    // so every reference containing the click point is followed.
                    return;
                } else {
                    try {
                        URL targetURL = new URL(document.document,lr.target);
                        context.showDocument(targetURL);
                    } catch (MalformedURLException me) {
                        context.inform("Malformed URL");
                    }
                }
            }
        }
    }
    
    /**
     * this method is triggered if one presses down the mouse and
     * moves over the Panel.  In scribble mode a stroke is drawn, or
     * with the meta key a rectangle for deleting strokes is selected.
     * Otherwise the meta key shows the magnifier and a plain drag
     * moves the page.
     **/
    public void mouseDragged(MouseEvent e) {
        if (scribbleMode) {
            if (isMeta(e)) {
                // A delete selection exists only if the press started one in scribble mode with
                // meta held.
                if (cRect==null)
                    return;
                Graphics g = null;
                if (fullsize!=null) {
                    g = fullsize.getGraphics();
                    // XOR drawing makes the first drawRect erase the previous outline and the
                    // second draw the new one, so the page image needs no re-render while
                    // dragging.
                    g.setXORMode(
                        JDviColor.getColor(context,"scribbleColor",Color.red));
                }
                if (g!=null) {
                    g.drawRect(cRect.x, cRect.y, cRect.width, cRect.height); 
                }
                // Width and height are measured from the press point in page coordinates and
                // become negative when dragging up or left.
                cRect.width=-cRect.x+(e.getX()+xoff);
                cRect.height=-cRect.y+(e.getY()+yoff);
                if (g!=null) {
                    g.drawRect(cRect.x, cRect.y, cRect.width, cRect.height); 
                    g.dispose();
                }
                repaint();
                return;
            }
            if (cStroke==null)
                return;
            // The previous mouse position is stored before xsav is updated, so each drag adds the
            // start of the current segment; mouseReleased adds the last point.
            cStroke.addPoint(new Point(xsav+xoff,ysav+yoff));
            if (fullsize!=null) {
                Graphics g = fullsize.getGraphics();
                g.setColor(cStroke.color);
                // The segment is drawn straight into the page image so it shows at once; the
                // stored stroke redraws it on the next showPage.
                g.drawLine(xsav+xoff,ysav+yoff,e.getX()+xoff,e.getY()+yoff);
                g.dispose();
            }
            xsav=e.getX();
            ysav=e.getY();
            repaint();
        } else if (isMeta(e)) {
            // The renderer draws the DVI origin one inch (dviDpi pixels) into the page, so that
            // inch is removed and the position is scaled to the document resolution. Example:
            // dviDpi 120, resolution 300, mouse x 200 with xoff 60 gives (260-120)*300/120 = 350.
            int x = (e.getX()+xoff-dviDpi)*trueDviDpi/dviDpi;
            int y = (e.getY()+yoff-dviDpi)*trueDviDpi/dviDpi;
            magnifier.magnify(x,y,cpage,e.getX(),e.getY());
        } else {
            // Moving the mouse 10 pixels right lowers xoff by 10, so the page follows the cursor.
            xoff+=-e.getX()+xsav;
            yoff+=-e.getY()+ysav;
            xsav=e.getX();
            ysav=e.getY();
            repaint();
        }
    }
    
    /**
     * whether the meta key or the right button, which today's AWT no
     * longer reports as meta down, is held.
     **/
    private static boolean isMeta(MouseEvent e) {
        return (e.getModifiers() & InputEvent.META_MASK) != 0;
    }

    public void mouseEntered(MouseEvent e) {
        // Taking focus on entry lets the key commands work without a click first.
        requestFocus();
    }
    
    
    
    public void mouseExited(MouseEvent e) {
    }
    
    /**
     * do appropriate action if the mouse is moved over this
     * Panel. Actions are mainly to search the hyper reference and to
     * show this.
     **/
    public void mouseMoved(MouseEvent event) {
        // The first reference containing the pointer wins. Cursor and status are only changed when
        // the hot reference differs from the last one, so plain moves inside one link cost no
        // updates.
        HyperRef inHotTest= null;
        // find the hyper reference under the mouse
        Enumeration el2 = hyperRefs.elements();
        while (el2.hasMoreElements()) {
            HyperRef lr = (HyperRef)el2.nextElement();
            if (lr.hotArea.contains(event.getX() + xoff, event.getY() + yoff)) {
                inHotTest = lr;
                break;
            }
        }
        if (inHotTest!=inHot) {
            if (inHotTest!=null) {
                setCursor(handCursor);
                context.inform("goto: "+inHotTest.target);
            }
            else {
                setCursor(moveCursor);
                context.inform("");
            }
            inHot = inHotTest;
        }
    }
    
    /**
     * This method is called, if a MousePress event occurs. Depending
     * on the mode and the modifiers it creates a text box, starts a
     * stroke or a delete selection, shows the magnifier or starts
     * moving the page.
     **/
    public void mousePressed(MouseEvent e) {
        if (scribbleMode && e.isShiftDown()) {
            // create a text box; it starts no delete selection
            cRect = null;
            // The press position is captured as finals for the listener, which runs later when
            // typing ends.
            final int x = e.getX();
            final int y = e.getY();
            // The area has 10 rows, 3 columns and the scrollbar policy 3, which is
            // TextArea.SCROLLBARS_NONE; setSize later overrides the size.
            TextArea ta = new TextArea("", 10, 3, 3);
            ta.setLocation(e.getX(),e.getY());
            ta.addTextListener(new TextListener() {
                public void textValueChanged(TextEvent e) {
                    // two trailing new lines finish the text.
                    if (((TextArea)e.getSource()).getText().endsWith("\n\n")) {
                        remove((TextArea)e.getSource());
                        String ss =((TextArea)e.getSource()).getText(); 
                        addStroke(new JDviText(dviDpi,JDviColor.getColor(context,
                                                                         "scribbleColor",Color.red),
                                               new Point(x+xoff,y+yoff),
                                               ss.substring(0,ss.length()-2)));
                        System.out.println(((TextArea)e.getSource()).getText());
                        // Re-rendering draws the new text through the page's scribble.
                        showPage(cpage);
                    }
                }
            });
            add(ta);
            ta.setSize(200,60);
        } else if (!scribbleMode) {
            if (isMeta(e)) {
                // The same conversion as in mouseDragged; the magnifier is added as a child and
                // stays until mouseReleased removes it.
                int x = (e.getX()+xoff-dviDpi)*trueDviDpi/dviDpi;
                int y = (e.getY()+yoff-dviDpi)*trueDviDpi/dviDpi;
                magnifier.magnify(x,y,cpage,e.getX(),e.getY());
                add(magnifier);
            } else {
                // Drag start. Applets are heavyweight components that would not move with the page
                // image, so each is printed into the page image at its place and hidden until
                // release.
                xsav=e.getX();ysav=e.getY();
                // paint the applets into the page image and hide them
                // while the page is moved
                Enumeration en = appletsToShow.elements();
                while (en.hasMoreElements()) {
                    AppletWrapper wrapper = (AppletWrapper)en.nextElement();
                    Dimension d = wrapper.applet.getSize();
                    Graphics page = fullsize.getGraphics();
                    // The copy's top edge lies the applet height above its baseline, with the
                    // height converted from points (72.27 per inch) to pixels: 72.27pt at 120 dpi
                    // is 120 pixels.
                    Graphics g = page.create(wrapper.xp,
                                             wrapper.yp-
                                             (int)(wrapper.height*dviDpi/72.27),
                                             d.width,
                                             d.height);
                    g.setColor(wrapper.applet.getForeground());
                    wrapper.applet.printAll(g);
                    g.dispose();
                    page.dispose();
                    repaint();
                    wrapper.applet.setVisible(false);
                }
            }
        } else {
            if (isMeta(e)) {
                // A meta press in scribble mode starts an empty delete rectangle at the press
                // position in page coordinates.
                cRect = new Rectangle(e.getX()+xoff, e.getY()+yoff,0,0);
            } else {
                // The stroke is added to the page's scribble at once, so it belongs to the page
                // while it is still being drawn.
                cStroke = new JDviStroke(dviDpi,
                                         JDviColor.getColor(context,
                                                            "scribbleColor",Color.red));
                addStroke(cStroke);
                xsav=e.getX();
                ysav=e.getY();

            }
        }
    }
    
    /**
     * In scribble mode this finishes the current stroke or deletes
     * the selected strokes. Then the magnifier is removed and the
     * applets are shown again.
     **/
    public void mouseReleased(MouseEvent e) {
        if (scribbleMode) {
            if (isMeta(e)) {
                // A meta release deletes the strokes in the selection and re-renders, which also
                // clears the XOR outline. The early return skips removing the magnifier and
                // restoring the applets.
                if (scribble[cpage]!=null && cRect!=null)
                    scribble[cpage].removeStrokes(cRect,dviDpi);
                showPage(cpage);
                return;
            }
            if (cStroke!=null) {
                // The position of the last drag event completes the stroke.
                cStroke.addPoint(new Point(xsav+xoff,ysav+yoff));
            }
            cStroke = null;
        }
        // Removal runs on every release; removing a component that is not a child does nothing.
        remove(magnifier);
        Enumeration en = appletsToShow.elements();
        while (en.hasMoreElements()) {
            AppletWrapper wrapper = (AppletWrapper)en.nextElement();
            // Applets hidden at the press are placed for the new offsets and shown again.
            wrapper.setPosition(xoff,yoff,dviDpi);
            wrapper.applet.setVisible(true);
        }
        return;
    }
    
    /**
     * Goto the next page in this Document.
     **/
    public void nextPage() {
        // showPage clamps indices past the end, so on the last page this re-renders it.
        showPage(cpage+1);
    }
    
    /**
     * This method renders the currently visible page into the panel
     * using the available offscreen image.
     **/
    public void paint(Graphics gs) {
        // The buffer is created lazily at the panel size and filled dark gray. Child components
        // are painted into it, then the page image at the negative offsets and a border, and one
        // drawImage copies the result, avoiding flicker.
        if (offscreen == null) 
            offscreen = createImage(getSize().width, getSize().height);
        Graphics g2 = offscreen.getGraphics();
        g2.setColor(Color.darkGray);
        int x=getSize().width-1, y=getSize().height-1;
        g2.fillRect( 0,0,x,y);
        super.paint(g2);
        // A page image dropped by zoom or a paper size change is rebuilt here. With cpage still -1
        // showPage returns at once, so only background and border are drawn.
        if (fullsize == null)
            showPage(cpage);
        if (fullsize != null)
            g2.drawImage(fullsize,-xoff,-yoff,null);
        g2.drawRect(0,0,x,y);
        gs.drawImage(offscreen,0, 0,null);
        g2.dispose();
        // Asking for focus on every paint keeps the key commands active.
        requestFocus();
    }
    
    /**
     * will show the previous page, if we are on the first page it
     * stays there.
     **/
    public void previousPage() {
        int newPage = cpage;
        // On page 0 the page is rendered again instead of moving.
        if (cpage>0)
            newPage--;
        showPage( newPage );
    }

    private void setDviDpi(int dpi) {
        // The page image is dropped because its pixel size is paper size times dpi; the next
        // showPage creates it at the new size. Callers must call showPage themselves.
        dviDpi = dpi;
        System.out.println("Settign dviDpi to "+dpi);
        renderer.setDpi(dviDpi);
        if (fullsize!=null) {
            fullsize.flush();
            fullsize = null;
        }
	
    }
    
    public void setJDviContext(JDviContext jdviContext) {
        // Only the context is replaced; colors and resolution already read from the old context
        // stay.
        context = jdviContext;
    }
    
    /**
     * Sets a new paper size and drops the current page image.
     **/
    public void setPaperSize(double x,double y) {
        // Paper sizes are in inches, as showPage multiplies them by dpi: 8.27 at 120 dpi gives 992
        // pixels. Dropping the image makes the next showPage use the new size.
        document.paperWidth = x;
        document.paperHeight = y;
        if (fullsize!=null) {
            fullsize.flush();
            fullsize = null;
        }
    }
    
    /**
     * Show the document at the given URL in this browser, serves the
     * same as the showDocument of AppletContext
     **/
    public void showDocument(URL theURL) {
        // The request is passed on to the context.
        context.showDocument(theURL);
    }
    
    /**
     * Show the document at the given URL in the given frame, serves
     * the same as the showDocument of AppletContext
     **/
    public void showDocument(URL theURL,String targetFrame) {
        // The target frame is passed on to the context as well.
        context.showDocument(theURL,targetFrame);
    }
    
    /**
     * Renders the given page into the full size page image and
     * repaints. Page numbers beyond the last page show the last page.
     **/
    public void showPage(int pageNumber) {
        int i = pageNumber;
        // Negative numbers and a document without pages are ignored, leaving the current page
        // unchanged.
        if (i < 0)
            return;
        if (document.page == null)
            return;
        // Example: with 10 pages, a request for 12 shows index 9.
        if (i >= document.page.length)
            i = document.page.length - 1;
        cpage = i;
        // References and visible applets are rebuilt by the specials during rendering, so the old
        // ones are cleared and each applet is stopped and removed; applets from appletHash are
        // started again at /applet without init.
        hyperRefs.removeAllElements();
        Enumeration en = appletsToShow.elements();
        while (en.hasMoreElements()) {
            AppletWrapper wrapper = (AppletWrapper)en.nextElement();
            wrapper.applet.stop();
            remove(wrapper.applet);
        }
        appletsToShow.removeAllElements();
        // The page image is reused from page to page and only created after loading, zooming or a
        // paper size change.
        if (fullsize == null) {
            fullsize = createImage((int)(document.paperWidth*dviDpi),
                                   (int)(document.paperHeight*dviDpi));
        }
        System.out.println("Page "+i+" start parsing");
        // The clip keeps drawing inside the paper boundaries of the image.
        Graphics g = fullsize.getGraphics();
        // the paper boundaries.
        g.setClip(0,0,(int)(document.paperWidth*dviDpi),
                  (int)(document.paperHeight*dviDpi));
        try {
            // The page origin is put one inch in, at (dviDpi,dviDpi). An early end of file is only
            // logged, leaving a partly drawn page.
            renderer.renderPage(g,dviDpi,dviDpi,i);
        } catch (EOFException e) {
            System.err.println("unexpected end of file!");
        }
        // Fonts are flushed after every page.
        renderer.flushFonts();
        // Scribbles are drawn after the text so they lie on top.
        if (scribble[cpage]!=null) 
            scribble[cpage].draw(g, dviDpi);
        g.dispose();
        repaint();
    }

    /**
     * inform the AppletContext (which is in this case user) with the
     * given string.
     **/
    public void showStatus(String status) {
        // Applet status messages go to the context's inform.
        context.inform(status);
    }
    
    /**
     * starts a new hyper reference at xp,yp and switches the renderer
     * to the link color.
     **/
    private void startNewLink(String target,int xp,int yp) {
        // The reference starts at the special's position and stays the renderer's current
        // reference until /a clears it.
        HyperRef ref = new HyperRef(target,xp,yp);
        hyperRefs.addElement(ref);
        renderer.currentRef = ref;
        // The color in use is saved so closeNewLink can restore it after the link text is drawn in
        // the link color.
        tmpColor = renderer.getCurrentColor();
        renderer.setCurrentColor(linkColor);
    }
    
    
    /**
     * A screen refresh only paints without clearing first.
     **/
    public void update(Graphics gs) {
        // Skipping the default clear before paint avoids flicker, since paint overwrites the whole
        // buffer anyway.
        paint(gs);
    }
    
    /**
     * Zoom in increases the dvi dpi used for the screen by 10.
     **/
    public void zoomIn() {
        // Uses the same bound as the equals key, then re-renders at once.
        if (dviDpi < trueDviDpi - 10) {
            setDviDpi( dviDpi + 10);
            showPage( cpage );
            System.out.println("Zoomed in "+dviDpi+"dpi");
        }
    }
    
    /**
     * Zoom out decreases the dvi dpi used for the screen by 10.
     **/
    public void zoomOut() {
        // Uses the same lower bound of 50 dpi as the minus key, then re-renders at once.
        if (dviDpi > 50) {
            setDviDpi( dviDpi - 10);
            showPage( cpage );
            System.out.println("Zoomed Out "+dviDpi+"dpi");
        }
    }
    
    /**
     * The position being stored.
     **/
    class Position {
        /**
         * Stores a page index together with the scroll offsets in page-image pixels, which back()
         * restores.
         */
        public int page;
        public int xoff, yoff;
        public Position(int p, int xo, int yo) {
            page = p;
            xoff = xo;
            yoff = yo;
        }
    }
    
}
