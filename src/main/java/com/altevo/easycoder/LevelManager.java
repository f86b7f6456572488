/*
 * Loads a course's lessons from a bundled asset, splits them into modules and lessons, and
 * exchanges downloads, progress, failed attempts and promo checks with a backend over HTTP. The
 * constructor reads the asset, builds a Volley queue, picks the backend host from shared
 * preferences and then asks for the user's completed lessons. That reply arrives later in
 * completedLessons and sets statusesReady; getCompletionPercent and parseData match lesson ids
 * against it. getData and getChallenges block their caller while polling a worker thread, while
 * the other server calls are queued and report through shared fields such as testAttempts,
 * validCode and promoReady.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelManager {
    /**
     * Becomes true only when getData or getChallenges receives a download; each of those calls
     * resets it to false first.
     */
    public boolean ready;
    /**
     * Comma-separated lesson ids, null until the server answers; lookups search for ",id," so
     * every id needs a comma on both sides, which the leading comma added on load and the trailing
     * comma added by setLessonComplete provide.
     */
    public String completedLessons;
    /**
     * Holds the text of the last successful download, or an empty string while a call is waiting.
     */
    public String output;
    public String TAG = "LevelManager";
    public String userID;
    public Context context;
    public boolean statusesReady;
    /**
     * Selects the asset file, the download path, the module names and the challenge query; any
     * value other than "python" selects the Java variants.
     */
    String codeLanguage = "python";
    /**
     * Set from the server's reply to setFailedAttempt when that reply reports success.
     */
    int testAttempts = 0;
    /**
     * Replaced in the two-argument constructor by the host read from preferences.
     */
    String domainUrl = "https://backend.example/ezcoder/";
    RequestQueue queue;
    /**
     * One string per module, as split from the asset; index order must match the switch in
     * getModuleData.
     */
    private String[] lesson_data;
    /**
     * Whole asset text, kept so getCompletionPercent can scan every lesson line across all
     * modules.
     */
    String text;
    boolean validCode;
    public boolean promoReady;

    /**
     * Leaves context, queue and lesson data unset; only the two-argument constructor prepares
     * them.
     */
    public LevelManager(){

    }

    /**
     * Field initializers run first, so the asset is chosen with codeLanguage still "python";
     * domainUrl must be set before getCompletedLessons because that request builds its address
     * from it.
     */
    public LevelManager(String userID, Context context){
        this.userID = userID;
        this.context = context;
        this.lesson_data = loadLessonDataFromAsset(context);
        queue = Volley.newRequestQueue(context);
        SharedPreferences sp = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        // Falls back to the string resource when preferences hold no host.
        String domainSite = sp.getString("main_domain", context.getString(R.string.defaultBackendDomain));
        this.domainUrl = "https://"+domainSite+"/ezcoder/";
        getCompletedLessons();
    }

    /**
     * Picks the folder and file extension used by getData.
     */
    enum DataType {
        ACTIVITY, PROGRAM, PROJECT, CHALLENGE
    }

    /**
     * Blocks the calling thread, polling every 100 ms, and returns the downloaded text or null
     * after about 2 seconds.
     */
    public String getData(DataType type, String name){
        output = "";
        int attempt = 0;
        ready = false;
        // Each call reads its own download, so a thread left over from an earlier call can't mix
        // into it.
        AtomicReference<String> download = new AtomicReference<>();
        new Thread(){
            public void run() {
                try {
                    String content_url_string = domainUrl;
                    switch (type){
                        case PROGRAM:
                            content_url_string += "programs/"+name+".json";
                            break;
                        case CHALLENGE:
                            content_url_string += "challenges/"+name+".json";
                            break;
                        case ACTIVITY:
                            content_url_string += "activities/"+name+".txt";
                            break;
                        case PROJECT:
                            content_url_string += "projects/"+name+".json";
                            break;
                    }
                    // Moves the file into a python folder, so PROGRAM "hello" becomes
                    // programs/python/hello.json under domainUrl.
                    if (codeLanguage.equals("python")){
                        content_url_string = content_url_string.replace("/"+name+".", "/python/"+name+".");
                    }
                    URL url = new URL(content_url_string);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // A non-200 status throws, which the catch below absorbs, so the download
                    // stays null and the caller times out with null.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        throw new RuntimeException("HTTP error code : "
                                + conn.getResponseCode()+" : "+content_url_string);
                    }

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // readLine drops line terminators, so the returned text has its lines joined
                    // with no newline between them.
                    String line, text = "";
                    while ((line = br.readLine()) != null){
                        text+=line;
                    }
                    br.close();
                    conn.disconnect();
                    System.out.println(text);
                    download.set(text);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Wait up to 2 seconds for the download to finish
        while (true){
            // Twenty checks at 100 ms each give the roughly 2-second limit.
            if (attempt ==20) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (download.get() != null){
                // On timeout the thread is not stopped, but what it reads later goes to this
                // call's download only.
                ready = true;
                return output = download.get();
            }
            attempt ++;
        }

        return null;
    }

    /**
     * Re-reads the asset, which picks up a changed codeLanguage because the loader chooses the
     * file by it.
     */
    public void reloadModuleData(){
        lesson_data = loadLessonDataFromAsset(context);
    }

    /**
     * Maps a module title to its position in lesson_data; a name that matches no case falls to the
     * last index, 15 for Python or 19 for Java.
     */
    public ArrayList<Lesson> getModuleData(String module){
        ArrayList<Lesson> module_data;
        if (codeLanguage.equals("python")){
            switch (module) {
                case "Intro" -> module_data = parseData(0, lesson_data);
                case "Variables" -> module_data = parseData(1, lesson_data);
                case "Numbers" -> module_data = parseData(2, lesson_data);
                case "Strings" -> module_data = parseData(3, lesson_data);
                case "Logic" -> module_data = parseData(4, lesson_data);
                case "Data Structures" -> module_data = parseData(5, lesson_data);
                case "Loops" -> module_data = parseData(6, lesson_data);
                case "Functions" -> module_data = parseData(7, lesson_data);
                case "Objects (O.O.P.)" -> module_data = parseData(8, lesson_data);
                case "Errors" -> module_data = parseData(9, lesson_data);
                case "Files" -> module_data = parseData(10, lesson_data);
                case "Modules" -> module_data = parseData(11, lesson_data);
                case "Web APIs" -> module_data = parseData(12, lesson_data);
                case "Algorithms" -> module_data = parseData(13, lesson_data);
                case "Machine Learning" -> module_data = parseData(14, lesson_data);
                default -> module_data = parseData(15, lesson_data);
            }
        } else {
            switch (module) {
                case "Intro" -> module_data = parseData(0, lesson_data);
                case "Variables" -> module_data = parseData(1, lesson_data);
                case "Inputs" -> module_data = parseData(2, lesson_data);
                case "Comparisons" -> module_data = parseData(3, lesson_data);
                case "Conditions" -> module_data = parseData(4, lesson_data);
                case "Loops" -> module_data = parseData(5, lesson_data);
                case "Arrays" -> module_data = parseData(6, lesson_data);
                case "Methods" -> module_data = parseData(7, lesson_data);
                case "Strings" -> module_data = parseData(8, lesson_data);
                case "Classes" -> module_data = parseData(9, lesson_data);
                case "Inheritance" -> module_data = parseData(10, lesson_data);
                case "Errors" -> module_data = parseData(11, lesson_data);
                case "Files" -> module_data = parseData(12, lesson_data);
                case "Internet" -> module_data = parseData(13, lesson_data);
                case "Data Structures" -> module_data = parseData(14, lesson_data);
                case "Scope & Access" -> module_data = parseData(15, lesson_data);
                case "Advanced O.O.P" -> module_data = parseData(16, lesson_data);
                case "Algorithms" -> module_data = parseData(17, lesson_data);
                case "Java Concepts" -> module_data = parseData(18, lesson_data);
                default -> module_data = parseData(19, lesson_data);
            }
        }

        return module_data;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, then stores the text and
     * splits it into modules on a blank line, marker line, blank line separator. Returns null if
     * the asset cannot be opened or read.
     */
    public String[] loadLessonDataFromAsset(Context context) {
        try {
            InputStream is;
            if (codeLanguage.equals("python")){
                is = context.getAssets().open("level_data_py.dat");
            } else {
                is = context.getAssets().open("level_data_java.dat");
            }
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, StandardCharsets.UTF_8);
            return text.split("\n\n<#####>\n\n");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns -1 while completed lessons are not loaded. Otherwise counts lines that carry the
     * field separator, skipping lines containing "<:> 0 <:>" and any line mentioning bonus, which
     * are counted apart. With 30 counted lessons and 7 completed it returns 7*100/30 = 23, since
     * integer division rounds down.
     */
    public int getCompletionPercent(){
        if (completedLessons == null) return -1;

        int lessons = 0, bonus = 0, completed = 0;
        Scanner scanner = new Scanner(text);
        while (scanner.hasNextLine()){
            String line = scanner.nextLine();
            if (line.contains(" <:> ") && !line.contains("<:> 0 <:>") && !line.contains("bonus")) {
                lessons++;
                // Each counted lesson is completed once, however often its id was recorded.
                if (completedLessons.contains("," + line.split(" <:> ")[2] + ",")) completed++;
            }
            else if (line.contains("bonus")) bonus++;
        }

        int total = lessons+bonus;
        // The logged bonus share divides by lessons plus bonus, while the returned percentage uses
        // counted lessons only.
        Log.d("Bonus Percentage", ((bonus * 100) / (total)) + "%  " + bonus + "/" + (total));

        if (lessons == 0) return -1;
        Log.d(TAG, "Completed: "+completed+"   Total: "+lessons);
        return ((completed * 100) / (lessons));
    }

    /**
     * Splits a module into lessons on "@#" plus newline and each lesson into fields on the
     * separator: title, description, numeric id, type, content and metadata. Every lesson needs
     * six fields and an integer id, or this throws.
     */
    public ArrayList<Lesson> parseData(int index, String[] modules){
        String[] lesson_codes = modules[index].split("@#\n");
        String[] lesson_code;
        ArrayList<Lesson> lessons = new ArrayList<>();

        for (String code: lesson_codes){
            Lesson lesson = new Lesson();
            lesson_code = code.split(" <:> ");
            lesson.title = lesson_code[0];
            lesson.description = lesson_code[1];
            lesson.id = Integer.parseInt(lesson_code[2]);
            // Null completedLessons marks every lesson as not completed.
            lesson.completed = (completedLessons != null) && completedLessons.contains("," + lesson_code[2] + ",");
            lesson.type = lesson_code[3];
            lesson.content = lesson_code[4];
            // Metadata loses its newlines and any trailing separator.
            lesson.metadata = lesson_code[5].replace("\n", "").replace(" <:>", "");

            lessons.add(lesson);
        }
        return lessons;
    }

    /**
     * Appends the id locally before sending, so parseData and getCompletionPercent reflect it
     * without waiting for the server.
     */
    public void setLessonComplete(int lesson_id){
        completedLessons += lesson_id +",";
        String url = domainUrl+"app/code-database/lesson_complete.php";
        StringRequest progressRequest = new StringRequest(Request.Method.POST, url, response -> {
            Log.d("setLessonResponse", response);

        }, Throwable::printStackTrace){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("lesson_id", ""+lesson_id);
                return params;
            }
        };
        int socketTimeout = 2500;
        // Each try waits 2500 ms, with 2 retries and a backoff multiplier of 1, so the timeout
        // does not grow between tries.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1f);
        progressRequest.setRetryPolicy(policy);
        queue.add(progressRequest);

    }

    /**
     * Callers can watch statusesReady, which goes true when the reply is stored; on error it stays
     * false and completedLessons keeps its earlier value.
     */
    public void getCompletedLessons(){
        String url = domainUrl+"app/code-database/get_completed.php";
        StringRequest completeRequest = new StringRequest(Request.Method.POST, url, response -> {
            Log.d("getCompletedResponse", response);
            // The leading comma lets the first id match the ",id," search.
            completedLessons = ","+response;
            statusesReady = true;
        }, error -> Log.d("getCompletedError", error.toString())){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                return params;
            }
        };
        // Cleared before queueing so a reply to an earlier request is not mistaken for this one's.
        statusesReady = false;
        queue.add(completeRequest);
    }

    /**
     * Returns the content of the first video or project lesson after lessonIndex, or null once
     * moduleIndex reaches the number of modules. From module 2, lesson 3, it searches lesson 4
     * onward in module 2.
     */
    public String getNextVideoNames(int moduleIndex, int lessonIndex){
        if (moduleIndex == lesson_data.length) return null;
        ArrayList<Lesson> lessonList = parseData(moduleIndex, lesson_data);
        String response = null;
        for (int i = lessonIndex+1; i < lessonList.size(); i++){
            if (lessonList.get(i).type.equals("video") || lessonList.get(i).type.equals("project")){
                // Only the first match is kept; reaching a second match ends the loop.
                if (response == null) response = lessonList.get(i).content;
                else break;
            }
        }
        // If the module holds none, the search moves on to the next module, from its lesson 0.
        return (response == null) ? getNextVideoNames(moduleIndex+1, -1) : response;
    }

    public ArrayList<String[]> getChallenges(){
        // Like getData, each call reads its own download.
        ready = false;
        ArrayList<String[]> challenges = new ArrayList<>();
        output = "";
        AtomicReference<String> download = new AtomicReference<>();
        new Thread(){
            public void run() {
                try {
                    URL url;
                    if (codeLanguage.equals("python")){
                        url = new URL(domainUrl+"app/code-database/get_challenges.php?lang=python");
                    }
                    else {
                        url = new URL(domainUrl+"app/code-database/get_challenges.php");
                    }
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        throw new RuntimeException("HTTP error code : "
                                + conn.getResponseCode());
                    }

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line, text = "";
                    while ((line = br.readLine()) != null){
                        text+=line;
                    }
                    br.close();
                    conn.disconnect();
                    download.set(text);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Thirty checks at 100 ms give about 3 seconds before giving up with null.
        for (int i = 0; i < 30; i++){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (download.get() != null){
                ready = true;
                output = download.get();
                // Because the lines were joined, records are split on the HTML line-break tag and
                // fields on "#@", one string array per challenge.
                String[] challengeStrings =  output.split("</br>");
                for (String challengeString : challengeStrings) {
                    String[] challenge = challengeString.split("#@");
                    challenges.add(challenge);
                }
                return challenges;
            }
        }
        // Challenges are only added on success, which returns, so the logged size here is 0.
        Log.d("LevelManager", "Error"+challenges.size());
        return null;
    }

    /**
     * Posts the failing code and its test data; ""+ turns a null argument into the text "null".
     */
    public void setFailedAttempt(int lessonId, String code, String testInput, String expectedOutput, String codeOutput){
        String url = domainUrl+"app/code-database/failed_attempt.php";
        StringRequest failRequest = new StringRequest(Request.Method.POST, url, response -> {
            Log.d("setFailedLessonResponse", response);
            try {
                JSONObject attemptResponse = new JSONObject(response);
                int success = attemptResponse.getInt("success");
                // Attempts are only updated when success is 1; a reply that is not valid JSON is
                // logged and leaves testAttempts unchanged.
                if (success == 1) testAttempts = attemptResponse.getInt("attempts");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, Throwable::printStackTrace) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("lesson_id", ""+lessonId);
                params.put("code", ""+code);
                params.put("test_input", ""+testInput);
                params.put("expected_output", ""+expectedOutput);
                params.put("code_output", ""+codeOutput);
                return params;
            }
        };
        queue.add(failRequest);
    }

    /**
     * Callers wait for promoReady and then read validCode; both are reset first so a previous
     * result cannot be read as this one's.
     */
    public void verifyPromoCode(String promocode){
        promoReady = false;
        validCode = false;
        String url = domainUrl+"app/code-database/update_promocode.php";
        StringRequest completeRequest = new StringRequest(Request.Method.POST, url, response -> {
            Log.d(TAG, response);
            // An empty reply leaves validCode false but still sets promoReady.
            if (!response.isEmpty()){
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("success") == 1) validCode = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            promoReady = true;
        }, error -> {
            Log.e(TAG, error.toString());
            // Errors also set promoReady, so a caller waiting on it is released with validCode
            // false.
            promoReady = true;
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("promocode", promocode);
                params.put("verify_mode", "1");
                return params;
            }
        };
        queue.add(completeRequest);
    }

    public void setCompletionProgress(int moduleIndex, String lastModule, boolean bonusUnlocked){
        // Computed before queueing, so -1 is sent if completed lessons have not loaded yet.
        int completedPercentage = getCompletionPercent();
        String url = domainUrl+"app/code-database/update_completion_progress.php";
        StringRequest completeRequest = new StringRequest(Request.Method.POST, url, response -> {
            Log.d("setCompletionProgress_Response", response);
        }, Throwable::printStackTrace){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("course", codeLanguage);
                params.put("progress", ""+completedPercentage);
                params.put("last_module", lastModule);
                params.put("last_module_index", ""+moduleIndex);
                // Sent as "1" or "0".
                params.put("bonus_unlocked", bonusUnlocked ? "1":"0");
                return params;
            }
        };
        queue.add(completeRequest);
    }
}
