// Stand-in for the TextFieldBoxes library (studio.carbonylgroup.textfieldboxes; not served by any registry), written from the app's calls.
package studio.carbonylgroup.textfieldboxes;

/** Told the new text of a TextFieldBoxes' edit text after each change. */
public interface SimpleTextChangedWatcher {
    void onTextChanged(String theNewText, boolean isError);
}
