/*
 * Lets a user write a short post about a learning module and then shows one post fetched from the
 * backend, with a like toggle. onCreate builds the message form from intent extras, or skips
 * straight to fetching when getPostOnly is set. Posting calls postMessage and then getPost, and
 * the fetched JSON is handed to showUserPost, which swaps to the post layout. postMessage, getPost
 * and likePost each send form-encoded POSTs through the shared Volley queue to endpoints under
 * domainSite, so onCreate must set both before any of them runs. The profile picture is downloaded
 * on a worker thread and reaches the UI through the photo field, polled by rHandler.
 */
package com.altevo.easycoder;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSummaryActivity extends AppCompatActivity {
    /**
     * module, name and codeLanguage hold defaults that intent extras may replace; domainSite comes
     * from the remote_config preferences and prefixes every request URL.
     */
    String module = "coding", userID, name = "someone", TAG = "PostManager", codeLanguage = "python", domainSite;
    ImageView profilePic;
    RequestQueue queue;
    /**
     * Created along with the activity on the main thread, so the photo poll it runs may touch
     * views.
     */
    Handler rHandler = new Handler();
    /**
     * Written by the download thread in showUserPost and read by the polling runnable; it stays
     * null if the download or decoding fails.
     */
    Bitmap photo;
    /**
     * Local like state for the shown post; each tap of the like button flips isLiked and moves
     * likeCount by one before telling the server.
     */
    int likeCount;
    Boolean isLiked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);

        EditText userMessage = findViewById(R.id.msgBox);
        TextView msgTitle = findViewById(R.id.msgTitle);
        Button postBtn = findViewById(R.id.closeBtn);
        Button closeBtn = findViewById(R.id.closeBtn2);
        SharedPreferences remoteConfig = getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE);
        // Falls back to the bundled default domain when remote_config has no main_domain entry.
        domainSite = remoteConfig.getString("main_domain", getString(R.string.defaultBackendDomain));

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            userID = bundle.getString("userID");
            // Both keys must be present before either replaces its default; a title extra, checked
            // afterwards, overrides whatever heading is set here.
            if (bundle.containsKey("module") && bundle.containsKey("name")) {
                module = bundle.getString("module");
                name = bundle.getString("name");
                msgTitle.setText("Help someone learn.\n How would you describe Java " + module + " to someone who wants to learn about it?");

                // codeLanguage starts as python and nothing in this class reassigns it, so this
                // Python wording replaces the Java heading set just above.
                if (codeLanguage.equals("python")) {
                    msgTitle.setText("Help someone learn.\n How would you describe Python " + module + " to someone who wants to learn about it?");
                }
            }

            if (bundle.containsKey("title")) {
                msgTitle.setText(bundle.getString("title"));
            }
        }

        userMessage.setHint("Enter what you have learned about " + module + " here. \nYour post may be visible to other users");
        postBtn.setText("Post");
        postBtn.setOnClickListener(v -> {
            // Empty input only changes the hint and returns early, so nothing is sent and the
            // button stays enabled.
            if (userMessage.getText().toString().isEmpty()) {
                userMessage.setHint("You didn't enter anything");
                return;
            } else {
                String newMessage = userMessage.getText().toString();
                // The text passes through safeString before it is sent.
                postMessage(safeString(newMessage));
            }
            // Disabled so repeat taps cannot post twice; one post is then requested without the
            // min_likes filter.
            postBtn.setEnabled(false);
            getPost(false);
        });

        closeBtn.setVisibility(View.VISIBLE);
        // Closing the form also fetches a post instead of finishing, so the user still reaches the
        // post screen.
        closeBtn.setOnClickListener(v -> getPost(false));

        // The queue must exist before getPost below and before any button callback sends a
        // request.
        queue = Volley.newRequestQueue(getApplicationContext());

        // getPostOnly skips the form: the post layout is shown at once and the request carries
        // min_likes=3.
        if (bundle != null && bundle.containsKey("getPostOnly") && bundle.getBoolean("getPostOnly")) {
            setContentView(R.layout.post);
            getPost(true);
        }
    }

    /**
     * Replaces the content view with the post layout and fills it from a fetched post. url is the
     * author photo address, postID is handed to likePost, and isLiked and likes seed the local
     * like state. Every view is looked up after setContentView because the earlier layout's views
     * are gone.
     */
    public void showUserPost(String url, String name, String message, Boolean isLiked, String postID, int likes) {
        setContentView(R.layout.post);

        profilePic = findViewById(R.id.profilePicImageView);
        TextView author = findViewById(R.id.authorTextView);
        TextView post = findViewById(R.id.postTextView);
        TextView title = findViewById(R.id.titleTextView);
        TextView likesCount = findViewById(R.id.likesCountText);
        Button viewPost = findViewById(R.id.viewPostButton);
        ImageButton closePost = findViewById(R.id.imageButtonClose);
        ImageButton likeBtn = findViewById(R.id.imageButtonLike);
        profilePic.setClipToOutline(true);

        author.setText(name);
        title.setText(module + ":");
        post.setText(message);

        this.isLiked = isLiked;
        likeCount = likes;

        closePost.setOnClickListener(v -> finish());
        // Example: likes 0 and not liked, one tap gives liked with count 1 and the counter shown;
        // a second tap gives count 0 and hides it. Every tap is sent to the server.
        likeBtn.setOnClickListener(v -> {
            this.isLiked = !this.isLiked;
            if (this.isLiked) {
                likeBtn.setImageResource(R.drawable.heart_filled);
                likeCount++;
                likesCount.setText(likeCount + "");
            } else {
                likeBtn.setImageResource(R.drawable.heart);
                likeCount--;
                likesCount.setText(likeCount + "");
            }
            likesCount.setVisibility(likeCount > 0 ? View.VISIBLE : View.GONE);
            // likePost's getParams reads this.isLiked when Volley builds the body, so it sends add
            // or remove to match the toggle just made.
            likePost(postID);
        });
        // View Post only hides the notification banner shown at the end of this method.
        viewPost.setOnClickListener(v -> findViewById(R.id.postNotifyLayout).setVisibility(View.GONE));

        // Get image
        Thread download = new Thread(() -> {
            // Runs off the main thread because opening the URL is network I/O; any failure is
            // printed and leaves photo null.
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                photo = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        download.start();

        // Poll until the background download has produced the bitmap or ended without one
        Runnable fetchPhoto = new Runnable() {
            @Override
            public void run() {
                // Alive state is read before photo is checked, so a thread that finishes between
                // the two reads still gets one more poll and a ready bitmap is not missed.
                boolean downloading = download.isAlive();
                if (photo != null) {
                    profilePic.setImageBitmap(photo);
                } else if (downloading) {
                    // Rechecks every 10 ms on the main thread; polling stops once the bitmap is
                    // shown or the thread has ended without one.
                    rHandler.postDelayed(this, 10);
                }
            }
        };
        rHandler.post(fetchPhoto);

        // set like style
        if (isLiked) {
            likeBtn.setImageResource(R.drawable.heart_filled);
        } else {
            likeBtn.setImageResource(R.drawable.heart);
        }

        // set likes count
        if (likes > 0) {
            likesCount.setText(likes + "");
            likesCount.setVisibility(View.VISIBLE);
        }

        TextView displayText = findViewById(R.id.postNotifyText);
        displayText.setText(name + " shared a post with you");
        findViewById(R.id.postNotifyLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the message with the author name, user id, language and module to update_posts.php.
     * The reply is only logged and reported by a toast, and nothing in this method waits for it.
     */
    public void postMessage(final String message) {
        // Server PHP Loc
        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_posts.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    Toast.makeText(getApplicationContext(), "Post Shared", Toast.LENGTH_SHORT).show();
                }, error -> {
            Log.e(TAG, error.toString());
            Toast.makeText(getApplicationContext(), "Unable to share post", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // getParams runs when Volley builds the body, so these fields are read at send
                // time, not when the request is created.
                params.put("author", name);
                params.put("user_id", userID);
                params.put("message", message);
                params.put("language", codeLanguage);
                params.put("module", module);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Requests one post for the current language, module and user. When success is 1 the JSON
     * fields are passed to showUserPost; any other success value or malformed JSON finishes the
     * activity, and a network error is only logged, leaving the current screen in place.
     */
    public void getPost(boolean popular) {
        // Server PHP Loc
        String url = "https://" + domainSite + "/ezcoder/app/code-database/get_post.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    JSONObject postData;
                    try {
                        postData = new JSONObject(response);
                        if (postData.getInt("success") == 1) {
                            showUserPost(postData.getString("photo"), postData.getString("author"), postData.getString("post"), postData.getBoolean("isLiked"), postData.getString("id"), postData.getInt("likes"));
                        } else {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }

                }, error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("lang", codeLanguage);
                params.put("module", module);
                params.put("user_id", userID);
                // A popular request adds min_likes=3; getPost(false) sends no threshold.
                if (popular) {
                    params.put("min_likes", "3");
                }
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Reports a like change for postID to update_likes.php, with the action taken from the isLiked
     * field at send time; the reply is only logged.
     */
    public void likePost(String postID) {
        // Server PHP Loc
        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_likes.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, response), error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", postID);
                params.put("user_id", userID);
                if (isLiked) {
                    params.put("action", "add");
                } else {
                    params.put("action", "remove");
                }

                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * NUL becomes the digit 0, straight single and double quotes become typographic quotes,
     * backspace is dropped and each backslash becomes " &slash ". Example: a'b\c becomes a’b
     * &slash c.
     */
    public String safeString(String input) {
        String output = input.replace("\0", "0");
        output = output.replace("'", "\u2019");
        output = output.replace("\"", "\u201d");
        output = output.replace("\b", "");
        output = output.replace("\\", " &slash ");

        return output;
    }
}
