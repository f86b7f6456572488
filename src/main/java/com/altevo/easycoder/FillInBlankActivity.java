/*
 * Loads the exercise named by the "activity" extra from LevelManager as JSON and builds one
 * numbered question label and one single-line input per question, keeping the expected answers and
 * the inputs in two lists that share an index. The check button compares every input with its
 * answer after normalize, colors each one, and only a fully correct set calls setAsComplete.
 * setAsComplete returns module, lesson and pass to the caller and closes the screen. Missing data,
 * malformed JSON or an empty question list closes the screen at once without setting a result.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fill-in-the-blank exercise: every question has one "___" blank, and the activity finishes with
 * pass=true once every blank holds its answer.
 */
public class FillInBlankActivity extends AppCompatActivity {

    int moduleIndex;
    int lessonIndex;
    /**
     * Parallel lists: answers.get(i) is the expected text for blanks.get(i). Both are filled in
     * the same loop iteration, which checkAnswers relies on.
     */
    final ArrayList<String> answers = new ArrayList<>();
    final ArrayList<EditText> blanks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays "" when the intent has no extras; the lookup below is then made with the empty
        // name.
        String activity = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activity = extras.getString("activity");
            // Bundle.getInt gives 0 for a missing key, so both indexes default to the first module
            // and lesson.
            moduleIndex = extras.getInt("module");
            lessonIndex = extras.getInt("lesson");
        }

        setContentView(R.layout.activity_fill_in_blank);
        TextView title = findViewById(R.id.titleText);
        TextView description = findViewById(R.id.descriptionText);
        LinearLayout questionsLayout = findViewById(R.id.questionsLayout);
        Button checkBtn = findViewById(R.id.checkBtn);

        // Get Activity Data
        LevelManager levelManager = new LevelManager();
        // A null result means there is nothing to show, so the screen closes before any parsing.
        String lessonData = levelManager.getData(LevelManager.DataType.ACTIVITY, activity);
        if (lessonData == null) {
            finish();
            return;
        }
        try {
            JSONObject lesson = new JSONObject(lessonData);
            title.setText(lesson.getString("title"));
            description.setText(lesson.getString("description"));
            JSONArray questions = lesson.getJSONArray("questions");
            JSONArray answerList = lesson.getJSONArray("answers");
            for (int q = 0; q < questions.length(); q++) {
                // Throws when there are fewer answers than questions, which closes the activity
                answers.add(answerList.getString(q));

                TextView questionText = new TextView(this);
                // Numbering starts at 1 for display, so q = 0 is shown as "1. " followed by the
                // question text.
                questionText.setText((q + 1) + ". " + questions.getString(q));
                questionText.setTypeface(Typeface.MONOSPACE);
                questionText.setTextSize(16);
                questionText.setPadding(0, 24, 0, 0);
                questionsLayout.addView(questionText);

                EditText blank = new EditText(this);
                blank.setHint("Fill in the blank");
                blank.setSingleLine(true);
                // Suggestions are turned off so the keyboard does not autocorrect code-like
                // answers.
                blank.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                blank.setTypeface(Typeface.MONOSPACE);
                questionsLayout.addView(blank);
                blanks.add(blank);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // A lesson with an empty "questions" array would have nothing to check, so it closes too.
        if (blanks.isEmpty()) {
            finish();
            return;
        }

        checkBtn.setOnClickListener(v -> checkAnswers());
    }

    //mark every blank right or wrong; all right passes the lesson
    public void checkAnswers() {
        // Counts mismatched blanks, which picks the message: 0 passes, 1 and more use singular and
        // plural wording.
        int wrong = 0;
        for (int i = 0; i < blanks.size(); i++) {
            EditText blank = blanks.get(i);
            // Both sides pass through normalize, so "  x   = 1 " matches "x = 1". Case and other
            // characters must still match exactly, so "x=1" does not.
            if (normalize(blank.getText().toString()).equals(normalize(answers.get(i)))) {
                blank.setBackgroundColor(Color.parseColor("#C8E6C9"));
            } else {
                blank.setBackgroundColor(Color.parseColor("#FFCDD2"));
                wrong++;
            }
        }
        if (wrong == 0) {
            Toast.makeText(getApplicationContext(), "All correct!", Toast.LENGTH_SHORT).show();
            // Only reached when every blank matched, so the pass value sent here is always true.
            setAsComplete(true);
        } else if (wrong == 1) {
            Toast.makeText(getApplicationContext(), "1 answer is wrong, try again", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), wrong + " answers are wrong, try again", Toast.LENGTH_SHORT).show();
        }
    }

    //answers are compared without surrounding spaces and with single spaces inside
    public String normalize(String text) {
        // Trims both ends, then turns every whitespace run into one space. For example, "a \t\n b"
        // becomes "a b".
        return text.trim().replaceAll("\\s+", " ");
    }

    public void setAsComplete(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("module", moduleIndex);
        intent.putExtra("lesson", lessonIndex);
        intent.putExtra("pass", result);
        // The status is RESULT_OK whatever the pass value; the caller reads pass to see the
        // outcome.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
