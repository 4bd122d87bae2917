package pl.melderia.applet.pdfhighlight;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.icepdf.core.pobjects.Document;
import org.icepdf.core.search.DocumentSearchController;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

public class PdfHighlightApplet extends JApplet {
    private static final Dimension DIM = new Dimension(960, 1000);

    @Override
    public void init() {

        final String urlToFile = getParameter("urlToFile");
        final String terms = getParameter("terms");

        try {
            // Builds the viewer on the Swing event thread and blocks init until it is done;
            // failures are only printed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    showPdfViewer(urlToFile, termsToArray(terms));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPdfViewer(String urlToFile, String[] terms) {
        //build a controller
        SwingController controller = new SwingController();

        //Build a SwingViewBuilder configured with the controller
        SwingViewBuilder factory = new SwingViewBuilder(controller);

        //Use the factory to build a JPanel that is pre-configured 
        //with a complete, active Viewer UI.
        JPanel viewerComponentPanel = factory.buildViewerPanel();

        this.setSize(DIM);
        viewerComponentPanel.setSize(DIM);
        this.add(viewerComponentPanel);

        controller.getDocumentViewController().setAnnotationCallback(
                new MyAnnotationCallback(controller.getDocumentViewController()));

        //set the view type
        controller.getDocumentViewController().setViewType(DocumentViewControllerImpl.ONE_COLUMN_VIEW);

        try {
            // openDocument(URL) loads on a background worker, so getDocument() below would still
            // be null; the stream form has loaded the document when it returns.
            controller.openDocument(new URL(urlToFile).openStream(), urlToFile, urlToFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DocumentSearchController searchController = controller.getDocumentSearchController();
        for (String term : terms) {
            searchController.addSearchTerm(term, false, false);
        }
        Document document = controller.getDocument();
        // A failed open leaves no document, so the terms stay added but no page is highlighted.
        if (document == null) {
            return;
        }
        // Highlights page indices 0 to page count minus one.
        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            searchController.searchHighlightPage(pageIndex);
        }
    }

    private String[] termsToArray(String terms) {
        // A missing parameter yields no terms.
        if (terms == null) {
            return new String[0];
        }
        // Each single space ends a term, so double spaces give empty terms and an empty parameter
        // gives one empty term.
        return terms.split(" ");
    }
}
