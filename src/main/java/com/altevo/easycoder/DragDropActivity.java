/*
 * Runs a matching exercise. Lesson JSON from LevelManager becomes question–answer pairs; up to
 * five questions appear in fixed rows and their answers on shuffled buttons. Touching a button
 * starts a drag. Dropping it on a row's icon checks the pair, flashes green or red and, on a
 * match, adds to the score. When the score reaches validSize, a pass goes back to the caller and
 * the activity finishes. setupView binds the views and must rerun after any setContentView; rows
 * for absent or repeated questions are hidden.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class DragDropActivity extends AppCompatActivity implements View.OnTouchListener, View.OnDragListener {

    /**
     * Marker string used by hideUnusedViews to find duplicates; each row's question is appended as
     * "*text*".
     */
    String questions = "** *";
    Button drag1, drag2, drag3, drag4, drag5;
    TextView dropText1, dropText2, dropText3, dropText4, dropText5;
    LinearLayout dragContainer;
    ImageView dropIcon1, dropIcon2, dropIcon3, dropIcon4, dropIcon5;
    ImageView colorAnimationArea;
    Runnable animateBgColorFade;
    /**
     * Each entry is {question, answer} in lesson order; rows use this order and buttons use a
     * shuffled copy.
     */
    final ArrayList<String[]> matchData = new ArrayList<>();
    TextView title, description, hideShowDescText;
    /**
     * Correct drops needed to finish, read from validSize rather than counted from the pairs.
     */
    int totalAns;
    int score;
    boolean showDescription = true;
    Handler animHandler = new Handler();
    int moduleIndex;
    int lessonIndex;
    /**
     * When true, a correct button is moved into its row; otherwise it is removed and the flash
     * fades.
     */
    boolean is1to1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String activity = "";


        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            activity = extras.getString("activity");
            moduleIndex = extras.getInt("module");
            lessonIndex = extras.getInt("lesson");
        }

        setContentView(R.layout.drag_drop);
        setupView();

        // Get Activity Data
        LevelManager levelManager = new LevelManager();
        String lessonData = levelManager
                .getData(LevelManager.DataType.ACTIVITY, activity);
        if (lessonData != null) {
            try {
                JSONObject lesson = new JSONObject(lessonData);
                String lessonTitle = lesson.getString("title");
                String lessonDescription = lesson.getString("description");

                totalAns = lesson.getInt("validSize");

                is1to1 = lesson.getBoolean("is1to1");

                // questions and answers are read in parallel by index, so answers must be at least
                // as long as questions. Otherwise get throws and the catch finishes the activity.
                for (int q = 0; q < lesson.getJSONArray("questions").length(); q++) {
                    matchData.add(new String[]{lesson.getJSONArray("questions").get(q).toString(),
                            lesson.getJSONArray("answers").get(q).toString()});

                    // Long texts need the alternative layout
                    if (lesson.getJSONArray("questions").get(q).toString().length() > 17 ||
                            lesson.getJSONArray("answers").get(q).toString().length() > 17) {

                        // Changing the layout replaces every view, so setupView rebinds the
                        // fields. This can happen more than once when several texts exceed 17
                        // characters.
                        setContentView(R.layout.drag_drop2);
                        setupView();
                    }

                }
                showShuffled(matchData, lessonTitle, lessonDescription);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else finish();

        // Set touch and drag listeners
        dragContainer.setOnDragListener(this);
        // Listeners are attached after the last setupView, so they reach the views of the layout
        // actually shown.
        dropIcon1.setOnDragListener(this);
        dropIcon2.setOnDragListener(this);
        dropIcon3.setOnDragListener(this);
        dropIcon4.setOnDragListener(this);
        dropIcon5.setOnDragListener(this);
        drag1.setOnTouchListener(this);
        drag2.setOnTouchListener(this);
        drag3.setOnTouchListener(this);
        drag4.setOnTouchListener(this);
        drag5.setOnTouchListener(this);

        // Fade the feedback colour out to transparent
        animateBgColorFade = new Runnable() {
            public void run() {
                // Lowers alpha by 0.1 every 100 ms, about ten steps or one second from full. It
                // then clears the colour and restores alpha 1 so the next flash starts fully
                // opaque.
                float alpha = colorAnimationArea.getAlpha();
                if (alpha > 0.0f) {
                    colorAnimationArea.setAlpha(alpha - 0.1f);
                    animHandler.postDelayed(this, 100);
                } else {
                    colorAnimationArea.setBackgroundColor(Color.TRANSPARENT);
                    colorAnimationArea.setAlpha(1f);
                }
            }
        };


        // Toggles the description and the label together; showDescription records which state is
        // on screen.
        hideShowDescText.setOnClickListener(v -> {

            if (showDescription) {
                showDescription = false;
                description.setVisibility(View.GONE);
                hideShowDescText.setText("Show [+]");
            } else {
                showDescription = true;
                description.setVisibility(View.VISIBLE);
                hideShowDescText.setText("Hide [-]");
            }


        });
    }

    // Shuffle answers
    public void showShuffled(ArrayList<String[]> matchData, String title, String description) {


        // Row i always shows question i in lesson order, but its button gets answer i of a
        // shuffled copy, so a button need not sit beside its own question. Only the first five
        // pairs are shown. With three pairs, rows 1–3 are filled and hideUnusedViews hides rows 4
        // and 5.
        this.title.setText(title);
        this.description.setText(description);

        ArrayList<String[]> shuffled = new ArrayList<>(matchData);
        Collections.shuffle(shuffled);

        int size = matchData.size();
        Log.d("test", "Size " + matchData.size());
        if (size > 4) {
            dropText5.setText(matchData.get(4)[0]);
            drag5.setText(shuffled.get(4)[1]);
        }
        if (size > 3) {
            dropText4.setText(matchData.get(3)[0]);
            drag4.setText(shuffled.get(3)[1]);
        }
        if (size > 2) {
            dropText3.setText(matchData.get(2)[0]);
            drag3.setText(shuffled.get(2)[1]);
        }
        if (size > 1) {
            dropText2.setText(matchData.get(1)[0]);
            drag2.setText(shuffled.get(1)[1]);
        }
        if (size > 0) {
            dropText1.setText(matchData.get(0)[0]);
            drag1.setText(shuffled.get(0)[1]);
        }

        hideUnusedViews(size);
    }

    // Check for match
    public static boolean checkMatch(String question, String userAns, ArrayList<String[]> matchData) {

        // Accepts any stored pair with this exact question and answer text. So a question listed
        // twice accepts either answer: with pairs ("x","1") and ("x","2"), dropping "2" on "x"
        // matches.
        for (String[] match : matchData) {
            if (question.equals(match[0]) && userAns.equals(match[1])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();

        Log.e("dispatchTouchEvent", "dragged");
        // Only ACTION_DROP does work. Returning true for every event, including the drag start,
        // keeps this view receiving the later drop.
        switch (action) {
            case DragEvent.ACTION_DROP:
                try {
                    // Gets a reference to the dragged view
                    View view = (View) event.getLocalState();

                    // Gets the container of the drop target
                    ViewGroup viewParent = (ViewGroup) v.getParent();

                    // Expects the target's parent row to hold the question text at child 0 and the
                    // icon at child 1. Any other shape throws ClassCastException, which the catch
                    // swallows, so that drop does nothing.
                    TextView question = (TextView) viewParent.getChildAt(0);
                    ImageView iconBox = (ImageView) viewParent.getChildAt(1);
                    // Remembered so the fade runnable dims the icon that just flashed.
                    colorAnimationArea = iconBox;
                    Button answer = (Button) view;

                    if (checkMatch(question.getText().toString(), answer.getText().toString(), matchData)) {
                        // Each correct drop adds one and takes the button out of its previous
                        // parent.
                        score++;
                        iconBox.setBackgroundColor(Color.GREEN);
                        // Removes the view from its current parent
                        ViewGroup owner = (ViewGroup) view.getParent();

                        owner.removeView(view);

                        // In one-to-one mode the button is added to the row and the drop target is
                        // removed, with no fade scheduled.
                        if (is1to1) {
                            viewParent.addView(view);
                            viewParent.removeView(v);
                            view.setVisibility(View.VISIBLE);
                        } else animHandler.postDelayed(animateBgColorFade, 100);


                        // With validSize 3, the third correct drop returns a pass and finishes the
                        // activity.
                        if (score == totalAns) {
                            title.setText("Complete");
                            setAsComplete(true);
                        }
                    } else {
                        // A wrong drop leaves the button in place and flashes the icon red, which
                        // then fades.
                        view.setVisibility(View.VISIBLE);
                        iconBox.setBackgroundColor(Color.RED);
                        animHandler.postDelayed(animateBgColorFade, 100);
                    }
                } catch (ClassCastException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;

        }
        return true;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The drag starts on the first touch-down. The button itself is passed as local state, and
        // onDrag reads it back with getLocalState.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Instantiates the drag shadow builder.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

            // Starts the drag

            v.startDrag(null      // no clip data
                    , shadowBuilder  // drag shadow
                    , v          // local data about the drag and drop operation
                    , 0          // no needed flags
            );
            return true;
        } else {
            return false;
        }
    }

    //hide widgets for questions that don't exist
    public void hideUnusedViews(int count) {

        // containers
        View drag5Container = (View) dropText5.getParent();
        View drag4Container = (View) dropText4.getParent();
        View drag3Container = (View) dropText3.getParent();
        View drag2Container = (View) dropText2.getParent();
        View drag1Container = (View) dropText1.getParent();

        //hide duplicates
        if (questions.contains("*" + dropText5.getText().toString() + "*")) drag5Container.setVisibility(View.GONE);
        // Rows are checked from 5 down to 1 against texts appended earlier, so among equal
        // questions the highest row stays and lower ones are hidden. If rows 2 and 4 both read
        // "print", row 4 is appended first and row 2 is then found and hidden. A blank question
        // gives "**", which the starting value already holds, so an empty row is hidden as well.
        questions += "*" + dropText5.getText().toString() + "*";

        if (questions.contains("*" + dropText4.getText().toString() + "*")) drag4Container.setVisibility(View.GONE);
        questions += "*" + dropText4.getText().toString() + "*";

        if (questions.contains("*" + dropText3.getText().toString() + "*")) drag3Container.setVisibility(View.GONE);
        questions += "*" + dropText3.getText().toString() + "*";

        if (questions.contains("*" + dropText2.getText().toString() + "*")) drag2Container.setVisibility(View.GONE);
        questions += "*" + dropText2.getText().toString() + "*";

        if (questions.contains("*" + dropText1.getText().toString() + "*")) drag1Container.setVisibility(View.GONE);

        // Rows past count lose both their button and their row, whatever the duplicate check
        // decided.
        if (count < 5) {
            drag5.setVisibility(View.GONE);
            drag5Container.setVisibility(View.GONE);
        }
        if (count < 4) {
            drag4.setVisibility(View.GONE);
            drag4Container.setVisibility(View.GONE);
        }
        if (count < 3) {
            drag3.setVisibility(View.GONE);
            drag3Container.setVisibility(View.GONE);
        }
        if (count < 2) {
            drag2.setVisibility(View.GONE);
            drag2Container.setVisibility(View.GONE);
        }
        if (count < 1) {
            drag1.setVisibility(View.GONE);
            drag1Container.setVisibility(View.GONE);
        }
        // A description made only of spaces hides both the text and its toggle.
        if (description.getText().toString().replace(" ", "").isEmpty()) {
            description.setVisibility(View.GONE);
            hideShowDescText.setVisibility(View.GONE);
        }

    }

    /**
     * Binds every field to the current layout, so both layouts must provide all of these ids or
     * the fields come back null.
     */
    public void setupView() {

        drag1 = findViewById(R.id.dragBtn1);
        drag2 = findViewById(R.id.dragBtn2);
        drag3 = findViewById(R.id.dragBtn3);
        drag4 = findViewById(R.id.dragBtn4);
        drag5 = findViewById(R.id.dragBtn5);

        dragContainer = findViewById(R.id.linearLayout2);

        title = findViewById(R.id.titleText);
        description = findViewById(R.id.descriptionText);
        hideShowDescText = findViewById(R.id.hideShowText);
        dropIcon1 = findViewById(R.id.dropBox1);
        dropIcon2 = findViewById(R.id.dropBox2);
        dropIcon3 = findViewById(R.id.dropBox3);
        dropIcon4 = findViewById(R.id.dropBox4);
        dropIcon5 = findViewById(R.id.dropBox5);
        dropText1 = findViewById(R.id.dropText1);
        dropText2 = findViewById(R.id.dropText2);
        dropText3 = findViewById(R.id.dropText3);
        dropText4 = findViewById(R.id.dropText4);
        dropText5 = findViewById(R.id.dropText5);

    }

    /**
     * Same result contract as the document reader: always RESULT_OK, with pass, module and lesson
     * extras.
     */
    public void setAsComplete(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("module", moduleIndex);
        intent.putExtra("lesson", lessonIndex);
        intent.putExtra("pass", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
