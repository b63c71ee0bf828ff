/*
 * Recolors a text editor each time it is activated or brought to the top, using data handed in
 * earlier through setJSONArray. The static projectObjects list is shared by every listener
 * instance and by changeTopPart. For each object in it, putColor looks up the editor's title,
 * minus ".java", in that object's "colorInfor". On a match it clears this plugin's old annotations
 * and attaches new ones. attachColor sorts the statements, calRank marks where each run of equal
 * suspiciousness ends, and RankHelper maps a statement's run to an annotation. setJSONArray must
 * run before any part event, because projectObjects is null until then.
 */
package net.jallelia.plugin.resources.sbfl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.jallelia.plugin.common.AnnotationType;
import net.jallelia.plugin.resources.objectStructure.Statement;
import net.jallelia.plugin.resources.objectStructure.StatementPosition;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorColorListener implements IPartListener {

    private static JalleliaLogger logger = LoggerFactory.getLogger();

    private static JSONArray infor;

    /**
     * Holds one "content" object for each entry of the array last passed to setJSONArray.
     */
    private static ArrayList<JSONObject> projectObjects;

    /**
     * Each element must hold a "content" object; if one does not, JSONException leaves
     * projectObjects filled only up to the bad element.
     */
    public static void setJSONArray(JSONArray array){
        infor = array;
        projectObjects = new ArrayList<>();
        for(int i=0; i<infor.length(); i++){
            JSONObject tmp = infor.getJSONObject(i).getJSONObject("content");
            projectObjects.add(tmp);
        }
    }

    public static void changeTopPart(IWorkbenchPart part){
        putColor(part);
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        putColor(part);
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
        putColor(part);
    }

    private static void putColor(IWorkbenchPart part) {
        if (part instanceof ITextEditor) {
            ITextEditor editor = (ITextEditor) part;
            // A title of "Foo.java" gives the key "Foo"; every ".java" in the title is removed,
            // not only the suffix.
            String editorTitle = editor.getTitle().replace(".java", "");
            for(JSONObject tmp: projectObjects){
                JSONObject colorInfor = tmp.getJSONObject("colorInfor");
                try{
                    // A title missing from colorInfor makes getJSONArray throw JSONException,
                    // which is caught below and logged as the editor needing no colors.
                    JSONArray sameTitleStatements = colorInfor.getJSONArray(editorTitle);
                    if(sameTitleStatements != null){
                        // Clearing happens once per matching project object, so if several hold
                        // this title, only the last one's highlights remain.
                        removeAnnotations(editor);
                        try {
                            attachColor(editor, sameTitleStatements);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }catch (JSONException e){
                    logger.debug("Editor entitled " + editorTitle + "needs not to be colorized");
                }
            }
        }
    }

    @Override
    public void partClosed(IWorkbenchPart part) {

    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {

    }

    @Override
    public void partOpened(IWorkbenchPart part) {

    }

    /**
     * Removes only annotations whose type AnnotationType.contains accepts, so annotations of other
     * kinds stay; when there is no annotation model it only logs.
     */
    private static void removeAnnotations(ITextEditor editor) {
        IAnnotationModel annotationModel = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
        if (annotationModel != null) {
            Iterator iterator = annotationModel.getAnnotationIterator();
            while (iterator.hasNext()) {
                Annotation annotation = (Annotation) iterator.next();
                if (annotation != null && AnnotationType.contains(annotation.getType())) {
                    logger.debug("Removing old annotation " + annotation.getText() + " " + annotation.getType());
                    annotationModel.removeAnnotation(annotation);
                }
            }
        } else {
            logger.debug("AnnotaionModel is null");
        }
    }

    /**
     * Searches the resource and all of its descendants, including subtypes of the marker type; a
     * CoreException gives an empty list instead of propagating.
     */
    private static List<IMarker> findMarkers(IResource resource, String type) {
        try {
            return Arrays.asList(resource.findMarkers(type, true, IResource.DEPTH_INFINITE));
        } catch (CoreException e) {
            return new ArrayList<IMarker>();
        }
    }

    private static void attachColor(ITextEditor fjEditor, JSONArray statementsJSON) throws BadLocationException {


        IDocumentProvider dp = fjEditor.getDocumentProvider();
        IDocument document = dp.getDocument(fjEditor.getEditorInput());
        IAnnotationModel model = dp.getAnnotationModel(fjEditor.getEditorInput());

        /* inflate statements */
        Statement[] statements = new Statement[statementsJSON.length()];
        for (int i = 0; i < statementsJSON.length(); i++) {
            JSONObject tmp = statementsJSON.getJSONObject(i);
            Statement st = new Statement(tmp.getString("fileName"), tmp.getString("content"), tmp.getDouble("suspiciousness"),
                    new StatementPosition(tmp.getInt("line"), tmp.getInt("spos"), tmp.getInt("epos")));
            statements[i] = st;
        }
        // calRank only compares neighbours, so it relies on Statement's natural ordering placing
        // equal suspiciousness values next to each other.
        Arrays.sort(statements);

        ArrayList<Integer> ranks = calRank(statements);

        /* attach color */
        for (int i = 0; i < statements.length; i++) {
            Statement statement = statements[i];

            // A null result means index i lies past the runs RankHelper colors, and the statement
            // gets no highlight.
            Annotation annotation = RankHelper.getAnnotation(ranks, i);
            if (annotation != null && statement.getPosition().getSline() > 0) {
                model.connect(document);
                int line = statement.getPosition().getSline() - 1;
                int startPos = document.getLineOffset(line) + statement.getPosition().getSpos() - 1;
                int lineLength = statement.getPosition().getEpos() - statement.getPosition().getSpos() + 1;
                Position position = new Position(startPos, lineLength);
                model.addAnnotation(annotation, position);
                model.disconnect(document);
            }
        }
    }

    /* index of the last statement of each group of equal suspiciousness in the sorted array */
    private static ArrayList<Integer> calRank(Statement[] statementList){
        // Scores [0.9, 0.9, 0.5, 0.2] give [1, 2, 3]: an index is added wherever the value
        // changes, and the last index always closes the final run. An empty array throws at
        // statementList[0].
        ArrayList<Integer> ranks = new ArrayList<>();

        double prev = statementList[0].getSuspiciousness();
        for(int i=1; i<statementList.length; i++){
            // The doubles are compared exactly, so values that differ only by rounding form
            // separate runs.
            if(prev != statementList[i].getSuspiciousness()){
                ranks.add(i-1);
            }
            prev = statementList[i].getSuspiciousness();
        }

        ranks.add(statementList.length - 1);

        return ranks;
    }
}
