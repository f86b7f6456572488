package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
    String message, email, name, TAG = "MessageManager", domainSite, announcement = "", discountEnd = "";
    String userID, codeLanguage = "python";
    Context context;
    RequestQueue queue;
    int priority = 0;

    public MessageManager(String userID, Context context) {
        this.userID = userID;
        this.context =context;
        queue = Volley.newRequestQueue(context);
        SharedPreferences sharedPrefRemote = context.getSharedPreferences("remote_config",Context.MODE_PRIVATE);
        domainSite =sharedPrefRemote.getString("main_domain",context.getString(R.string.defaultBackendDomain));
        checkForAnnouncement();
        checkForDiscountDate();
    }

    public void checkForMessage(){
        String targetLink="https://"+domainSite+"/ezcoder/app/code-database/update_messages.php";
        StringRequest sr = new StringRequest(Request.Method.POST, targetLink, response -> {
            Log.d(TAG,response);
            if (!response.isEmpty()){
                parseResponse(response);
            }

        }, error -> Log.e(TAG,error.toString()))
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params= new HashMap<>();
                params.put("user_id",userID);
                return  params;
            }
        };
        queue.add(sr);
    }

    public void sendMessage(String name, String email, String message){
        this.name=name; this.email=email; this.message=message;
        String targetLink="https://"+domainSite+"/ezcoder/app/contact-form-handler.php";
        String targetLinkMsg="https://"+domainSite+"/ezcoder/app/code-database/update_messages.php";
        StringRequest sr = new StringRequest(Request.Method.POST, targetLink, response -> Log.d(TAG,response), error -> Log.e(TAG,error.toString()))
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params= new HashMap<>();
                params.put("name",MessageManager.this.name);
                params.put("email",MessageManager.this.email);
                params.put("message",MessageManager.this.message);

                return  params;
            }
        };

        StringRequest newSr = new StringRequest(Request.Method.POST, targetLinkMsg, response -> {
            Log.d(TAG,response);
            Toast.makeText(context,"Message Sent",Toast.LENGTH_SHORT).show();
        }, error -> {
            Log.e(TAG,error.toString());
            Toast.makeText(context,"Unable to send message",Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params= new HashMap<>();
                params.put("name",MessageManager.this.name);
                params.put("user_id",userID);
                params.put("message",MessageManager.this.message);
                params.put("device_OS","Android");
                params.put("language",codeLanguage);
                params.put("priority",String.valueOf(priority));
                params.put("version",BuildConfig.VERSION_NAME);
                return  params;
            }
        };


        queue.add(sr);
        queue.add(newSr);
    }

    public void checkForAnnouncement(){
        String targetLink="https://"+domainSite+"/ezcoder/app/announcements/android", otherLink="https://203.0.113.10/announcement.txt";
        StringRequest srOther = new StringRequest(Request.Method.GET, otherLink, announcement -> {
            Log.d(TAG,announcement);
            if (!announcement.isEmpty()){
                this.announcement = announcement;
            }
        }, error -> {
            Log.e(TAG,error.toString());
        });

        StringRequest sr = new StringRequest(Request.Method.GET, targetLink, announcement -> {
            Log.d(TAG,announcement);
            if (!announcement.isEmpty()){
                this.announcement = announcement;
            }
        }, error -> Log.e(TAG,error.toString()));

        queue.add(sr);
        queue.add(srOther);

    }

    public void checkForDiscountDate(){
        String targetLink="https://"+domainSite+"/ezcoder/app/announcements/discount-android";
        StringRequest sr = new StringRequest(Request.Method.GET, targetLink, response -> {
            Log.d(TAG,response);
            if (!response.isEmpty()){
                long discountDateStamp;
                try {
                    discountDateStamp = Long.parseLong(response.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                long currentDateStamp = System.currentTimeMillis()/1000L, timeDiff = (discountDateStamp - currentDateStamp);
                if (timeDiff>0){//computing difference
                    int days = (int) timeDiff / (60 * 60 * 24);
                    int hours = (int) ((timeDiff / (60 * 60)) % 24);
                    int minutes = (int) ((timeDiff / (60)) % 60);
                    discountEnd = (days+" days, "+hours + " hours, and " + minutes +" minutes.").replaceAll("\\b1 days","1 day").replaceAll("\\b1 hours","1 hour").replaceAll("\\b1 minutes","1 minute");
                    announcement = "Upgrade now to secure the current prices before they increase in  "+discountEnd;

                }

            }
        }, error -> Log.e(TAG,error.toString()));
        queue.add(sr);

    }

    public String safeString(String s){
        return s.replace("\u0000","0").replace("'","\u2019").replace("\"","\u201D").replace("\b","").replace("\\"," &slash ");

    }

    public void parseResponse(String response) {
        try {

            JSONObject jObj = new JSONObject(response);
            int success = jObj.getInt("success");
            if (success == 1) {
                Log.d("messageResponse", jObj.getString("message"));
                Intent intent = new Intent(context, MessageActivity.class);
                intent.putExtra("message", jObj.getString("message"));
                intent.putExtra("user_id", userID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                String errorMsg  = jObj.getString("message");
                Log.d("messageError", errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
