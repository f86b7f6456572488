package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A wheel that picks the number of credits won, from 1 to max_credits, and returns it as
 * num_result with RESULT_OK.
 */
public class SpinWheelActivity extends AppCompatActivity {

    static final int SPIN_TIME = 3000;
    int maxCredits = 15;
    int num;
    Handler runHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin_wheel);

        maxCredits = getIntent().getIntExtra("max_credits", 15);
        if (maxCredits < 1) maxCredits = 1;

        TextView wheel = findViewById(R.id.wheelView);
        TextView resultText = findViewById(R.id.resultText);
        Button spinBtn = findViewById(R.id.spinBtn);

        wheel.setText("1 - " + maxCredits);
        resultText.setText("Spin the wheel to win up to " + maxCredits + " credits");

        spinBtn.setOnClickListener(v -> {
            spinBtn.setEnabled(false);
            num = (int) (Math.random() * maxCredits) + 1;
            // The result is set at once, so leaving during the spin still returns the number
            Intent data = new Intent();
            data.putExtra("num_result", num);
            setResult(Activity.RESULT_OK, data);

            RotateAnimation rotate = new RotateAnimation(0, 360 * 5 + 360f * num / maxCredits,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(SPIN_TIME);
            rotate.setFillAfter(true);
            rotate.setInterpolator(new DecelerateInterpolator());
            wheel.startAnimation(rotate);

            // Handler timing rather than an animation listener, so the result comes even when
            // the wheel is not drawn
            runHandler.postDelayed(() -> {
                wheel.setText(num + "");
                resultText.setText("You won " + num + " credits!");
            }, SPIN_TIME);
            runHandler.postDelayed(this::finish, SPIN_TIME + 1500);
        });
    }

    @Override
    protected void onDestroy() {
        runHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
