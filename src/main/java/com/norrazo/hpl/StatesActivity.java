/*
 * Shows four save-state slots for one game, each with a thumbnail loaded through FileManager from
 * the file "<gameName>-N.png". The calling screen passes the intent extras "gameName" and
 * "isSave". The isSave flag decides what a slot tap does. In save mode it writes the pending
 * snapshot, held in FileManager's static temp_png_datas and temp_state_datas, into that slot. In
 * load mode it records the slot number in the static FileManager.need_load_card and returns
 * RESULT_OK, so the caller can load that slot. All of this state is shared through FileManager's
 * static fields rather than the result intent.
 */
package com.norrazo.hpl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class StatesActivity extends AppCompatActivity {
    /**
     * Each image view and button is tied to the slot with the same digit, and that digit is the
     * suffix of the slot's files.
     */
    private ImageView imageview1,imageview2,imageview3,imageview4;

    private Button btnState1,btnState2,btnState3,btnState4;

    private String gameName;
    /**
     * Defaults to false, so an intent without the extra opens the screen in load mode.
     */
    private boolean isSave = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_states);
        imageview1 = findViewById(R.id.imageview1);
        imageview2 = findViewById(R.id.imageview2);
        imageview3 = findViewById(R.id.imageview3);
        imageview4 = findViewById(R.id.imageview4);
        btnState1 = findViewById(R.id.btnState1);
        btnState2 = findViewById(R.id.btnState2);
        btnState3 = findViewById(R.id.btnState3);
        btnState4 = findViewById(R.id.btnState4);

        gameName = getIntent().getStringExtra("gameName");
        isSave = getIntent().getBooleanExtra("isSave", false);
        // The buttons show the save label in save mode and the read label otherwise, so the user
        // can tell which action a tap will take.
        if(isSave) {
            btnState1.setText("保存");
            btnState2.setText("保存");
            btnState3.setText("保存");
            btnState4.setText("保存");
        }else{
            btnState1.setText("读取");
            btnState2.setText("读取");
            btnState3.setText("读取");
            btnState4.setText("读取");
        }
        // Runs only after every image view is bound, because the read callbacks write straight
        // into those fields.
        readFiles();

    }

    private void readFiles() {
        // A slot whose data comes back empty or null is skipped, so its image view keeps whatever
        // the layout gave it.
        FileManager.readFromFile(StatesActivity.this, gameName+"-1.png", new FileManager.OnFileReadListener() {
            @Override
            public void onFileRead(final String data) {
                if (!TextUtils.isEmpty(data)) {
                    // 在UI线程中更新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The stored text is the Base64 of the image bytes; if the bytes are
                            // not a decodable image, decodeByteArray returns null and
                            // setImageBitmap(null) clears the view.
                            byte[] decode = Base64.decode(data, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            imageview1.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });

        FileManager.readFromFile(StatesActivity.this, gameName+"-2.png", new FileManager.OnFileReadListener() {
            @Override
            public void onFileRead(final String data) {
                if (!TextUtils.isEmpty(data)) {
                    // 在UI线程中更新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            byte[] decode = Base64.decode(data, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            imageview2.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });

        FileManager.readFromFile(StatesActivity.this, gameName+"-3.png", new FileManager.OnFileReadListener() {
            @Override
            public void onFileRead(final String data) {
                if (!TextUtils.isEmpty(data)) {
                    // 在UI线程中更新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            byte[] decode = Base64.decode(data, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            imageview3.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });

        FileManager.readFromFile(StatesActivity.this, gameName+"-4.png", new FileManager.OnFileReadListener() {
            @Override
            public void onFileRead(final String data) {
                if (!TextUtils.isEmpty(data)) {
                    // 在UI线程中更新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            byte[] decode = Base64.decode(data, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            imageview4.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * In load mode only the slot number leaves this screen, through the static field, and the
     * caller reads it after receiving RESULT_OK.
     */
    public void click1(View view) {
        if(!isSave) {
            FileManager.need_load_card = 1;
            setResult(RESULT_OK);
            finish();
        }else{
            // The image and the state are written under the same slot suffix, so for a gameName of
            // "mario" slot 1 becomes "mario-1.png" and "mario-1.state".
            FileManager.writeToFile(FileManager.temp_png_datas, gameName+"-1.png", StatesActivity.this);
            FileManager.writeToFile(FileManager.temp_state_datas, gameName+"-1.state", StatesActivity.this);
            // The thumbnails are reread, but finish() follows at once, so the screen closes right
            // after the save.
            readFiles();
            finish();
        }
    }

    /**
     * Same as click1 for slot 2: it sets need_load_card to 2 or writes the "-2" files.
     */
    public void click2(View view) {
        if(!isSave) {
            FileManager.need_load_card = 2;
            setResult(RESULT_OK);
            finish();
        }else{
            FileManager.writeToFile(FileManager.temp_png_datas, gameName+"-2.png", StatesActivity.this);
            FileManager.writeToFile(FileManager.temp_state_datas, gameName+"-2.state", StatesActivity.this);
            readFiles();
            finish();
        }
    }

    /**
     * Same pattern for slot 3 and its "-3" files.
     */
    public void click3(View view) {
        if(!isSave) {
            FileManager.need_load_card = 3;
            setResult(RESULT_OK);
            finish();
        }else{
            FileManager.writeToFile(FileManager.temp_png_datas, gameName+"-3.png", StatesActivity.this);
            FileManager.writeToFile(FileManager.temp_state_datas, gameName+"-3.state", StatesActivity.this);
            readFiles();
            finish();
        }
    }

    /**
     * Same pattern for slot 4 and its "-4" files.
     */
    public void click4(View view) {
        if(!isSave) {
            FileManager.need_load_card = 4;
            setResult(RESULT_OK);
            finish();
        }else{
            FileManager.writeToFile(FileManager.temp_png_datas, gameName+"-4.png", StatesActivity.this);
            FileManager.writeToFile(FileManager.temp_state_datas, gameName+"-4.state", StatesActivity.this);
            readFiles();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // FileManager keeps the pending snapshot in static fields, so it is cleared once this
        // screen is finished, and a later save cannot reuse stale data. A screen recreated after a
        // configuration change keeps it for the slot that is then tapped.
        if (isFinishing()) {
            FileManager.temp_png_datas = null;
            FileManager.temp_state_datas = null;
        }
    }
}
