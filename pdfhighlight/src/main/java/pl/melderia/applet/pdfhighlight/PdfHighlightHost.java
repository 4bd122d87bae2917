package pl.melderia.applet.pdfhighlight;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Does the applet host's part where no browser hosts applets: a frame holding the applet and an
 * AppletStub that hands it the parameters urlToFile and terms from the command line.
 * Usage: java pl.melderia.applet.pdfhighlight.PdfHighlightHost URL_TO_FILE "TERM TERM..."
 */
public class PdfHighlightHost implements AppletStub {
    private final String urlToFile;
    private final String terms;

    public PdfHighlightHost(String urlToFile, String terms) {
        this.urlToFile = urlToFile;
        this.terms = terms;
    }

    public String getParameter(String name) {
        if (name.equals("urlToFile")) {
            return urlToFile;
        }
        return name.equals("terms") ? terms : null;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    /**
     * Starts the applet as a host would: stub, init(), start(), then shows it in a frame.
     */
    public static JFrame show(String urlToFile, String terms) {
        PdfHighlightApplet applet = new PdfHighlightApplet();
        applet.setStub(new PdfHighlightHost(urlToFile, terms));
        applet.init();
        applet.start();
        JFrame frame = new JFrame("PdfHighlightApplet");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(applet.getSize());
        frame.add(applet);
        frame.setVisible(true);
        return frame;
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: PdfHighlightHost URL_TO_FILE \"TERM TERM...\"");
            System.exit(2);
        }
        show(args[0], args[1]);
    }
}
