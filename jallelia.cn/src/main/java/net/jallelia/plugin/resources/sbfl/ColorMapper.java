/*
 * Turns a JSON array of scored statements into highlights in an open text editor. Each entry is
 * read into a Statement. Its suspiciousness picks one of two annotation types. The annotation is
 * added to the editor's annotation model at a range worked out from the statement's line and
 * columns in the editor's document.
 */
package net.jallelia.plugin.resources.sbfl;

import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.resources.objectStructure.Statement;
import net.jallelia.plugin.resources.objectStructure.StatementPosition;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONObject;

public class ColorMapper {

    /**
     * A line past the document's end makes getLineOffset throw BadLocationException, and
     * annotations already added for earlier statements stay in the model.
     */
    public static void attachColor(ITextEditor fjEditor, JSONArray statementsJSON) throws BadLocationException {

        IDocumentProvider dp = fjEditor.getDocumentProvider();
        IDocument document = dp.getDocument(fjEditor.getEditorInput());
        IAnnotationModel model = dp.getAnnotationModel(fjEditor.getEditorInput());

        /* inflate statements */
        List<Statement> statements = new ArrayList<>();
        for (int i = 0; i < statementsJSON.length(); i++) {
            JSONObject tmp = statementsJSON.getJSONObject(i);
            Statement st = new Statement(tmp.getString("fileName"), tmp.getString("content"), tmp.getDouble("suspiciousness"),
                    new StatementPosition(tmp.getInt("line"), tmp.getInt("spos"), tmp.getInt("epos")));
            statements.add(st);
        }

        /* attach color */
        for (Statement statement : statements) {

            // Stays null below 0.3, so those statements get no highlight; statements with a line
            // number of 0 or less are skipped as well.
            Annotation annotation = null;
            /* above 0.5 is very suspicious, from 0.3 a bit suspicious */
            if (statement.getSuspiciousness() > 0.5) {
                annotation = new Annotation("com.ss.taskple.reddest", false, "Very Suspicious");
            } else if (statement.getSuspiciousness() >= 0.3) {
                annotation = new Annotation("com.ss.taskple.yellow", false, "A bit Suspicious");
            }

            if (annotation != null && statement.getPosition().getSline() > 0) {
                model.connect(document);
                int line = statement.getPosition().getSline() - 1;
                int startPos = document.getLineOffset(line) + statement.getPosition().getSpos() - 1;
                // The range includes both ends, so spos 5 and epos 9 give a length of 5.
                int lineLength = statement.getPosition().getEpos() - statement.getPosition().getSpos() + 1;
                Position position = new Position(startPos, lineLength);
                model.addAnnotation(annotation, position);
                model.disconnect(document);
            }
        }
    }
}
