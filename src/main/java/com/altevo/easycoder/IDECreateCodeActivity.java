package com.altevo.easycoder;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Objects;

/**
 * A class created for when the app is in Create mode. This mode allows users to write and execute their code,
 * as well as save and delete files. In Create mode, users can create class files to write their code in.
 *
 * Dependencies: File Access permissions for saving files to the device.
 *
 */

public class IDECreateCodeActivity extends IDEActivity implements SavedFileFragment.OnListFragmentInteractionListener{

    SavedFileFragment fragment;

    /**
     * Callback method triggered when the activity is created. From here, the action bar is shown
     * and the execution mode is set to Create mode.
     *
     * @param savedInstanceState - The state of the application
     * @return none
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //displays the activity in the default Create mode
        Objects.requireNonNull(getSupportActionBar()).show();
        // onCreateOptionsMenu reads this value, along with the language, to decide whether the add
        // class item is visible.
        executionMode = "create";
    }

    /**
     * Callback method called when the activity is paused. When paused,
     * the current code will be saved.
     *
     * @param none
     * @return none
     */
    @Override
    protected void onPause(){
        super.onPause();
        // The editor's current text is saved, so edits after a run or a save are kept. With class
        // tabs the editor holds one class only, so the code saveFile gathered from every tab stays.
        if ((code == null || !isMultiClass) && webInterface.getCode() != null){
            code = webInterface.getCode();
        }
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added in front of each quote would be doubled too. For example a"\b becomes a\"\\b.
        String escapedCode = code.replace("\\", "\\\\").replace("\"", "\\\"");
        //Save the code according to which language was run
        if (codeLanguage.equals("python"))
            codeAutoSaveEditor.putString("python", escapedCode);
        else if (codeLanguage.equals("java"))
            codeAutoSaveEditor.putString("java", escapedCode);
        codeAutoSaveEditor.commit();
    }

    /**
     * Callback method triggered when the menu is created for the first time.
     * This method inflates the specific options menu for the Create mode.
     *
     * @param menu - The menu for the activity
     * @return true if the menu needs to be completely initialized for the activity to function
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the ide menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ide_menu, menu);


        //Hide adding class file option unless coding in Java or in Teach mode
        if (!codeLanguage.equals("java") && !executionMode.equals("teach"))
            menu.findItem(R.id.addClass).setVisible(false);
        return true;

    }

    /**
     * Callback method triggered when an item from the menu is selected.
     * When options are selected, they will either add a class, create a new project, open a file, or save the code open in the editor
     *
     * @param item - The menu item that is selected
     * @return true if the selected item was handled in this method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection according to what the item id is in the options menu
        switch (item.getItemId()) {

            case R.id.addClass:
                //Create a pop-up dialog for the user to choose the name of the class to add to their program
                AlertDialog.Builder builder = new AlertDialog.Builder(IDECreateCodeActivity.this);
                builder.setTitle("Class Name");
                final EditText input = new EditText(IDECreateCodeActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT );
                // Class and file names are capped at 25 characters.
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(25)});
                input.setGravity(Gravity.CENTER_HORIZONTAL);
                input.setHint("YourClassName");
                builder.setView( input );
                //Initialize and handle the button in the dialog that allows the user to create their class
                builder.setPositiveButton("Create", (dialog, which) -> {
                    if(  input.getText().toString().isEmpty()){
                        Toast.makeText(getApplicationContext(), "A class name was not entered", Toast.LENGTH_LONG ).show();
                    }else{
                        code=webInterface.getCode();
                        // Spaces are stripped, so "My Class" becomes MyClass. The name is
                        // otherwise used as typed for the tab, the map key and the template.
                        String className = input.getText().toString().replace(" ", "");
                        // The first time a class is added to a single-class program, the code
                        // currently in the editor becomes the MainProgram tab. clearClasses runs
                        // before the put, because it empties codeClasses.
                        if (!isMultiClass ) {
                            //if this is a non-multi class program, make sure code in the open class file does not have
                            //any previous class files if a tab is not added for it
                            initializeClassTabs(null);
                            clearClasses();
                            //the current class will alwauys be named MainProgram
                            codeClasses.put("MainProgram", code);
                            tabLayout.addTab(tabLayout.newTab().setText("MainProgram"));
                        }
                        //create code templates depending on whether their language is Python or Java
                        if (codeLanguage.equals("python"))
                            codeClasses.put(className, "class " + className + ":\n\t");
                        else
                            codeClasses.put(className, "class " + className + "{\n\n\n}");
                        tabLayout.addTab(tabLayout.newTab().setText(className));
                        // Set after the tabs are built, so later additions skip the MainProgram
                        // conversion above.
                        isMultiClass = true;
                        loadSelectedClassText();
                    }

                });
                //add button for Cancel action that dismisses dialog when clicked
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                builder.show();
                return true;

            case R.id.newProject:
                //if a new project is created, the code editor is cleared and code refernces to old files are wiped.
                if (codeLanguage.equals("python")) {
                    myWebView.loadUrl("javascript:editor.session.setValue(\"\");");
                    codeAutoSaveEditor.putString("title", "MyCode.py");
                    // Writing "null" makes loadWebConfig skip restoring code the next time the
                    // editor loads.
                    codeAutoSaveEditor.putString("python", "null");

                }else {
                    // The doubled backslashes become \n inside the JavaScript literal, so the
                    // editor gets real line breaks.
                    myWebView.loadUrl("javascript:editor.session.setValue(\"import java.util.*; \\n" +
                            "class MyCode{\\n   public static void main (String[]args){      \\n      \\n      \\n      \\n   }\\n}\");");
                    codeAutoSaveEditor.putString("title", "MyCode.java");
                    codeAutoSaveEditor.putString("java", "null");
                }
                codeAutoSaveEditor.commit();
                clearClasses();
                return true;
            case R.id.openFile:
                // Tabs from the current program are cleared before another file is opened, so no
                // classes are left over.
                clearClasses();
                //check if the write permissions are given to the app before accessing external storage files
                checkWritePermission();
                //the saved files are listed in a fragment
                fragment = new SavedFileFragment();
                // Added with a tag and no container. The same field is used to remove it once a
                // file is chosen or deleted.
                getSupportFragmentManager().beginTransaction().add(fragment, "FRAG").commit();
                return true;
            case R.id.saveFile:
                code=webInterface.getCode();
                //check if the write permissions are given to the app before saving any files to external storage
                checkWritePermission();
                //save the code according to which language was run
                if (codeLanguage.equals("python"))
                    saveFile(codeAutoSave.getString("title", "MyCode.py"), code, getPublicEZStorageDir());
                else
                    saveFile(codeAutoSave.getString("title", "MyCode.java"), code, getPublicEZStorageDir());
                return true;
            default:
                // It wasn't one of the items available in the menu
                return super.onOptionsItemSelected(item);
        }
    }

    //Clear and remove any open class tabs from the class tab layout
    public void clearClasses(){
        // Resets to single-class mode. The next class added will convert the editor code into
        // MainProgram again.
        isMultiClass = false;
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.GONE);
        codeClasses.clear();
    }


    /**
     * Check if the app has permission to write to the user's external storage. Without permission,
     * users cannot save their files.
     *
     * @param none
     * @return none
     */
    public void checkWritePermission(){
        // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this,"Write External Storage permission allows you to save your code " +
                        "on your device. Please allow this permission in your app settings.", Toast.LENGTH_LONG).show();
            }
            // Request the write permission
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    //the code for requesting permission if it does not already exist
    private static final int PERMISSION_REQUEST_CODE = 420;

    /**
     * Load the configured web view in the editor activity and initialize the web layout based on what mode the app is in.
     * If opening from external data roaming, automatically configure the web layout and load content from the
     * beamed data path.
     *
     * @param webView - the web view displaying the editor
     * @return none
     */
    @Override
    public void loadWebConfig(WebView webView){
        //Load the base web view configuration from the parent class
        super.loadWebConfig(webView);

        //pull the most recently stored code from the code saving strings
        String storedCode;
        // Stored code already has its backslashes and quotes escaped by onPause. Turning newlines
        // into the \n pair is the last step needed before the text is put inside the setValue
        // string.
        if (codeLanguage.equals("python")) {
            storedCode = codeAutoSave.getString("python","null");
            storedCode = storedCode.replace("\n", "\\n");
        } else {
            storedCode = codeAutoSave.getString("java","null");
            storedCode = storedCode.replace("\n", "\\n");
        }

        //if there is code stored, add it to the code editor
        if (!storedCode.equals("null")){
            webView.loadUrl("javascript:editor.session.setValue(\"" + storedCode + "\");");
            // The ///~CLASS: marker is written by saveFile for multi-class programs. Its presence
            // switches the editor into tabbed mode.
            if (storedCode.contains("///~CLASS:")){
                //check if the stored code is a multi-class program,
                //and set tab layout to be visible if so
                isMultiClass=true;
                // The tabs take the code as it was typed, so the escapes are undone (a doubled
                // backslash is set apart first, so it does not start an escape).
                initializeClassTabs(storedCode.replace("\\\\", "\0").replace("\\n", "\n")
                        .replace("\\\"", "\"").replace("\0", "\\"));
            }
        }

        //Read the action and type from the intent used to start the IDE activity.
        //If the intent is to view the data, handle the view action
        String action = getIntent().getAction();
        String type = getIntent().getType();
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            // Check against known file types
            switch (type) {
                case "text/plain":
                    webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/text\");");
                    infoText.setText("Text File");
                    break;
                case "text/html":
                    webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/html\");");
                    infoText.setText("HTML Document");
                    break;
                case "text/x-python":
                    webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/python\");");
                    infoText.setText("Python Code");
                    break;
                case "text/x-java":
                    webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/java\");");
                    infoText.setText("Java Code");
                    break;
                case "text/javascript":
                    webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/javascript\");");
                    infoText.setText("JavaScript Code");
                    break;
                case "text/css":
                    webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/css\");");
                    infoText.setText("Cascading Style Sheet");
                    break;
            }
            // The escaped URI path is the fallback text. If reading the stream throws, the editor
            // shows the path instead of the file content.
            String uriPath = getIntent().getData().getPath();
            String uriText = uriPath == null ? null : escapeForEditor(uriPath);

            //Parsing for shared file
            try {
                InputStream in = getContentResolver().openInputStream(getIntent().getData());
                uriText=readTextFromFile(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //load the activity with the opened file
            webView.evaluateJavascript("editor.session.setValue(\"" + uriText + "\");", null);
        }
    }

    /**
     * Create a string with the text content read from a stored file so that it can be loaded into
     * the code editor.
     *
     * @param fileIn - the file that the method will read from
     * @return String - the string from the file with the text wrapped with escape code to avoid js errors
     * @throws IOException - exception thrown if the file is not readable or is in the wrong directory
     */

    public String readTextFromFile(File fileIn) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(fileIn));
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        // readLine strips \n and \r\n, and each line is rejoined with the two characters backslash
        // and n. The result is one line that fits inside a double-quoted JavaScript string. A
        // non-empty result always ends with that pair, and an empty file gives "".
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(escapeForEditor(line));
            stringBuilder.append("\\n");
        }    // here we are going to return the string
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * Create a string with the text content read from a non-stored file (in-coming file) so that it can be loaded into
     * the code editor.
     *
     * @param fileIn - the file that the method will read from
     * @return String - the string from the file with the text wrapped with escape code to avoid js errors
     * @throws IOException - exception thrown if the file is not readable or is in the wrong directory
     */
    public String readTextFromFile(InputStream fileIn) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(fileIn));
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(escapeForEditor(line));
            stringBuilder.append("\\n");
        }    // here we are going to return the string
        reader.close();
        return stringBuilder.toString();
    }

    //Wrap a line of text so it stays inside a double-quoted js string, keeping existing escape sequences
    private static String escapeForEditor(String line) {
        // Tabs become three spaces before escaping, so the editor never receives a raw tab.
        String text = line.replace("\t", "   ");
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash followed by another character is copied as a pair and the index skips
            // past both, so escapes already in the text (\" or \n as two characters) stay as they
            // are. A backslash at the end of the line, or before a line break, is doubled instead
            // so it cannot end the JavaScript string. For example a\"b stays a\"b, and a trailing
            // \ becomes \\.
            if (c == '\\') {
                if (i + 1 < text.length() && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != '\r'
                        && text.charAt(i + 1) != '\u2028' && text.charAt(i + 1) != '\u2029')
                    out.append('\\').append(text.charAt(++i));
                else
                    out.append("\\\\");
            } else if (c == '"') {
                out.append("\\\"");
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\u2028') {
                // U+2028 and U+2029 end a line inside a JavaScript string literal just like \n, so
                // they are written as escapes to keep the evaluated setValue call on one logical
                // line.
                out.append("\\u2028");
            } else if (c == '\u2029') {
                out.append("\\u2029");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Save the code from the code editor to a file on the user's device.
     *
     * @param oldFileName -the name of the file stored in case file needs to be overwritten
     * @param fileContent - the content to be saved to a file
     * @param fileDest - the location in which the file will be saved
     */
    public void saveFile(String oldFileName, String fileContent, String fileDest){

        //prompt the user with a dialog to choose what they would like to save their fiel as
        AlertDialog.Builder builder = new AlertDialog.Builder(IDECreateCodeActivity.this);
        builder.setTitle("File Name");
        final EditText input = new EditText(IDECreateCodeActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT );
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(25)});
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setText(oldFileName);
        builder.setView( input );
        builder.setPositiveButton("Save", (dialog, which) -> {
            String fileName = input.getText().toString().replace(" ", "");
            String mimeType = "";
            //Appliy the appropriate extensions to the file based on language coded in and MIME type
            if (codeLanguage.equals("python")) {
                // The extension is added only if it is missing, so Test and Test.py both save as
                // Test.py. mimeType stays empty for any other language.
                if (!fileName.endsWith(".py"))
                    fileName = fileName + ".py";
                mimeType = "text/x-python";
            }
            else if (codeLanguage.equals("java")) {
                if (!fileName.endsWith(".java"))
                    fileName = fileName + ".java";
                mimeType = "text/x-java";
            }

            //write the IDE code provided in the parameter of this method to a file in the given EasyCoder external dir
            File fileToSave = new File(fileDest + "/" + fileName);
            try {
                // An existing file under a new name is not written. Instead the dialog reopens
                // with the typed name as oldFileName, so pressing Save again with the same name
                // passes this check and overwrites the file.
                if (fileToSave.exists() && !oldFileName.equals(fileName)) {
                    Toast.makeText(getApplicationContext(), "Are you sure you want to over-write " + fileName, Toast.LENGTH_SHORT ).show();
                    //after a toast, we call again for the user to choose a different name or confirm they want to override
                    saveFile(fileName, fileContent, fileDest);
                } else {

                    if (!fileToSave.exists()) {
                        fileToSave.createNewFile();
                    }

                    BufferedWriter writer;
                    writer = new BufferedWriter(new FileWriter(fileToSave));
                    String savedText;
                    //if there is no overwrite conflict, write the user's code to file
                    if (isMultiClass){
                        //if the file is a multi-class file, save each class separately and overwrite
                        //the active class being edited
                        codeClasses.put(selectedTab, webInterface.getCode());
                        code="";
                        // i counts down while size-1-i counts up, so classes are written in tab
                        // order from 0 to size-1. This relies on the tab count matching
                        // codeClasses.size(). For tabs MainProgram and Foo the result is
                        // ///~CLASS:MainProgram~///<body>///~CLASS:Foo~///<body>, which is the
                        // marker format that loadWebConfig and onListFragmentInteraction search
                        // for.
                        for(int i=codeClasses.size()-1; i>=0; i--){
                            //put a delimiter between each class for easy parse in MultiFileCodeFragment
                            code+="///~CLASS:"+tabLayout.getTabAt(codeClasses.size()-1-i).getText().toString()+"~///";
                            code+=codeClasses.get(tabLayout.getTabAt(codeClasses.size()-1-i).getText().toString());
                        }
                        // Backslashes are doubled on disk, matching the escaping onPause applies
                        // to auto-saved code.
                        savedText = code.replace("\\", "\\\\");
                    }else
                        savedText = fileContent.replace("\\", "\\\\");
                    writer.write(savedText);
                    writer.close();
                    //save the titlename of the file to preference string
                    codeAutoSaveEditor.putString("title", fileName);
                    codeAutoSaveEditor.commit();

                    Toast.makeText(getApplicationContext(), "file saved", Toast.LENGTH_SHORT ).show();
                    //on newer versions of android, we save to the public Documents directory
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        saveFileToExternalStorage(fileName, savedText, mimeType);
                }
                } catch (IOException e) {
                    // Error occurred while creating the File
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Failed to save the file. If you just gave write permission, TRY AGAIN", Toast.LENGTH_LONG ).show();
                }

        });
        //add button for Cancel action that dismisses dialog when clicked
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Create the app's external files directory for the target directory of the saved file.
     *
     * @param none
     * @return String - the absolute path if the directory-to-be-created path
     */
    public String getPublicEZStorageDir() {
        // Get the directory for the app's private files directory.
        File file = new File(this.getExternalFilesDir(
                null).getPath());
        // mkdirs also returns false when the directory already exists, so this log appears on
        // every call after the first. The path is returned either way.
        if (!file.mkdirs()) {
            Log.e("IDECreateCodeFileSave", "Directory not created");
        }
        return file.getAbsolutePath();
    }
    /**
     * Create the appropriate file media content as specified in the external storage parameters.
     *
     * @param saveName - the name of the file to be saved
     * @param codeContent - the code to be saved to the new file
     * @param MIMEType - the type of the file to be saved based on the language being coded in
     * @return none
     */
    private void saveFileToExternalStorage(String saveName, String codeContent, String MIMEType) {
        //set the path for documents folder in device and the target save location with parameter parcels for saving
        Uri externalUri = MediaStore.Files.getContentUri("external_primary");
        String documentPath = Environment.DIRECTORY_DOCUMENTS + "/EasyCoder";
        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, saveName);
        contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, MIMEType);
        // DATE_ADDED is in seconds, so milliseconds are divided by 1000. DATE_TAKEN stays in
        // milliseconds.
        contentValues.put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis()  / 1000);
        contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, documentPath);
        contentValues.put(MediaStore.Files.FileColumns.DATE_TAKEN, System.currentTimeMillis());

        File existingFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/EasyCoder"), saveName);
        //if the files exists under this name, delete the old version to avoid duplicate
        if(existingFile.exists())
            existingFile.delete();

        //insert the file to the external file based on given parameters above
        Uri contentStringUri = getContentResolver().insert(externalUri, contentValues);
        try {
            OutputStream stream= getContentResolver().openOutputStream(contentStringUri);
            stream.write(codeContent.getBytes());
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle interactions with the file fragment that lists the saved files in the EasyCoder directory.
     *
     * @param listItem - the saved file in the listed directory
     * @param toDelete - the boolean indicating whether the fragment interaction is to delete the file
     * @return none
     */
    @Override
    public void onListFragmentInteraction(File listItem, boolean toDelete) {
        try {
            //if the interaction is a delete, the file will be deleted from both internal and external storage.
            if (toDelete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IDECreateCodeActivity.this);
                builder.setMessage("You can't undo this action")
                        .setTitle("Delete "+listItem.getName()+"?")
                        //add button for Delete action that deletes the file
                        .setPositiveButton("Delete", (dialog, which) -> {
                            // The toast appears only if the app-specific file was actually
                            // removed. The public copy is deleted separately.
                            if (listItem.delete())
                                Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_LONG ).show();

                            //also delete the file from the public Documents directory
                            File publicFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/EasyCoder"), listItem.getName());
                            if(publicFile.exists())
                                publicFile.delete();
                        })

                        // set negative button to cancel
                        .setNegativeButton("Cancel", (dialog, which) -> {

                        });

                builder.create().show();

            } else{
                //if it's a normal press, load the file on to the editor
                String codeText = readTextFromFile(listItem);
                myWebView.loadUrl("javascript:editor.session.setValue(\"" + codeText + "\");");
                codeAutoSaveEditor.putString("title", listItem.getName());
                codeAutoSaveEditor.commit();
                //unwrap the code and editor formating from the text file to fit readable format in the editor
                // (a doubled backslash is set apart first, so it does not start an escape)
                String unwrappedText = codeText.replace("\\\\", "\0").replace("\\n", "\n")
                        .replace("\\\"", "\"").replace("\0", "\\");
                //check if it is a multi-class file by looking for class delimiters
                if(unwrappedText.contains("///~CLASS:")){
                    isMultiClass=true;
                    //if it is a multi-class file, initialize tabs for each class.
                    initializeClassTabs(unwrappedText);
                }else{
                    // A plain file turns tab mode off, so a previous multi-class layout is not
                    // shown over single-file content.
                    isMultiClass=false;
                    tabLayout.setVisibility(View.GONE);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //remove the file fragment once the selected action has been handled
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }


}
