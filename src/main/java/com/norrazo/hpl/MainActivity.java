/*
 * Hosts a WebView that runs the emulator page bundled in the app's assets and drives it from
 * native controls. Joystick sectors, coloured circle buttons and menu buttons become
 * `sendVirtualKey` or `gameManager` scripts sent through `evaluateJavascript`. A ROM arrives in
 * one of two ways: from the system picker, in which case its bytes are injected as base64, or from
 * `FileManagerActivity`, in which case the page is reloaded by name, optionally with a cached
 * copy. The page answers through the `AndroidInterface` bridge with save data, cache data and an
 * init signal. Shared fields tie this together: `isStart` gates every game action, `gameName` and
 * `mCore` build all file names, `quickLoadData` keeps the last quick-save state, and `cache_file`
 * holds cached ROM data until the page asks for it.
 */
package com.norrazo.hpl;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every `evaluateJavascript` and `loadUrl` here runs on the UI thread; work that arrives on other
 * threads is posted back with `runOnUiThread` before it touches `mygame`.
 */
public class MainActivity extends AppCompatActivity {

    private WebView mygame;
    private JoystickView joystickView;
    private TextView btnSelect;
    private TextView btnStart;
    private TextView btnMenu;
    private LinearLayout menuView;
    private CircleView circleView;
    /**
     * Speed toggle flipped by `speedClick`; while true, the page is holding KeyL down.
     */
    private boolean isFast = false;
    /**
     * Routes the next `lm_save{` reply from the page: true writes quick-save slot 1, false opens
     * `StatesActivity` in save mode. `quickSave` sets it to true and `toSave` sets it to false
     * just before calling `gameManager.saveGame()`.
     */
    private boolean isQuickSave = false;
    private int screen_dire = 0;        //0 portrait 1 landscape
    /**
     * Core name passed as the `type` query parameter of the emulator page; changed by the picker's
     * extension mapping or by the file manager's `type` extra.
     */
    private String mCore = "mgba";
    private ActivityResultLauncher<Intent> fileLauncher;
    private ActivityResultLauncher<Intent> resultLauncher;
    private ActivityResultLauncher<Intent> fileManagerLauncher;
    /**
     * Base for every file name used here: "<name>-1.state" and "<name>-1.png" for quick save,
     * "<name>-<slot>.state" for slot loads, and "<name>.<core>" for the cached ROM.
     */
    private String gameName;
    /**
     * Last direction script sent, so a joystick held inside one sector sends its script only once
     * instead of on every move event.
     */
    private String currentCode;
    /**
     * False until a game is injected or the page reports `lm_init_succ`; while false, Select,
     * Start and the save, load, reset, audio and speed actions show a prompt instead of acting.
     */
    private boolean isStart = false;
    /**
     * ROM contents read from the cache file, kept from the read until the page sends
     * `get_cache_file`, then set to null once the injection script has run.
     */
    private String cache_file;
    /**
     * "1" (the default, or an exact "1" fetched from the network) sends `openFileManager` to the
     * system picker; any other value opens `FileManagerActivity` and is persisted.
     */
    private String version="1";

    /**
     * Rebuilt by `rotateScreen` as a clone of the live layout before each call to
     * `rotateAndCenter` or `rotateAndTop`; both of those methods assume it is not null.
     */
    private ConstraintSet newSet;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`, otherwise Android throws when
        // the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        mygame = findViewById(R.id.webview);
        joystickView = findViewById(R.id.joystickView);
        btnSelect = findViewById(R.id.btnSelect);
        btnStart = findViewById(R.id.btnStart);
        btnMenu = findViewById(R.id.btnMenu);
        menuView = findViewById(R.id.menuView);
        circleView = findViewById(R.id.circleView);

        // Black background so the area around the game canvas shows black while the page loads.
        mygame.setBackgroundColor(Color.parseColor("#FF000000"));
        WebSettings webSettings = mygame.getSettings();
        // File and content access let the asset page load its scripts and cores from `file:` URLs;
        // DOM storage and database support below give the page persistent web storage.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setJavaScriptEnabled(true);
        // Lets the emulator start audio without a tap inside the WebView itself.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A stored version skips the network; with none stored, the fetch runs on a new thread
        // because Android forbids network I/O on the main thread.
        String version_app=LocalStrUtils.getInstance(MainActivity.this).getString("version");
        if(TextUtils.isEmpty(version_app)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        version=getAppVersion();
                    } catch (Exception e) {
                        // With no answer the version stays "1", which opens the local file picker.
                        e.printStackTrace();
                    }
                }
            }).start();
        }else{
            // Stored version wins; it is written by `openFileManager` whenever the fetched value
            // is not "1".
            version=version_app;
        }

        // Allows the page to be inspected with desktop Chrome DevTools over USB.
        WebView.setWebContentsDebuggingEnabled(true);
        // Initial load with the default `mgba` core and no game; the page is empty until a file is
        // chosen.
        mygame.loadUrl("file:///android_asset/www/emugame.html?type=" + mCore);
        WebAppInterface webAppInterface=new WebAppInterface(this);
        // Page scripts reach `WebAppInterface.showToast` as `AndroidInterface.showToast`.
        mygame.addJavascriptInterface(webAppInterface, "AndroidInterface");

        // Maps the joystick angle into eight 45-degree sectors centred on 0, 45, 90 and so on,
        // with 0 meaning right and 90 meaning up. The angle is an int, so 22 falls in right and 23
        // in up-right; for example, 100 lies in 67.5–112.5 and sends `UP_CODE`.
        joystickView.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int power) {
                // A zero power always sends the release script and clears `currentCode`, so a new
                // push in the same direction as before is sent again.
                if(power==0){
                    currentCode = "";
                    mygame.evaluateJavascript(FileManager.NONE_CODE, null);
                }else{
                    // The right sector wraps around zero: it covers both 338–359 and 0–22.
                    if (angle >= 337.5 || angle < 22.5) {
                        // 向右移动
                        if (!Objects.equals(currentCode, FileManager.RIGHT_CODE)) {
                            currentCode = FileManager.RIGHT_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else if (angle >= 22.5 && angle < 67.5) {
                        // 向右上移动
                        if (!Objects.equals(currentCode, FileManager.UP_RIGHT_CODE)) {
                            currentCode = FileManager.UP_RIGHT_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else if (angle >= 67.5 && angle < 112.5) {
                        // 向上移动
                        if (!Objects.equals(currentCode, FileManager.UP_CODE)) {
                            currentCode = FileManager.UP_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else if (angle >= 112.5 && angle < 157.5) {
                        // 向左上移动
                        if (!Objects.equals(currentCode, FileManager.UP_LEFT_CODE)) {
                            currentCode = FileManager.UP_LEFT_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else if (angle >= 157.5 && angle < 202.5) {
                        // 向左移动
                        if (!Objects.equals(currentCode, FileManager.LEFT_CODE)) {
                            currentCode = FileManager.LEFT_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else if (angle >= 202.5 && angle < 247.5) {
                        // 向左下移动
                        if (!Objects.equals(currentCode, FileManager.DOWN_LEFT_CODE)) {
                            currentCode = FileManager.DOWN_LEFT_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else if (angle >= 247.5 && angle < 292.5) {
                        // 向下移动
                        if (!Objects.equals(currentCode, FileManager.DOWN_CODE)) {
                            currentCode = FileManager.DOWN_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    } else {
                        // 向右下移动
                        if (!Objects.equals(currentCode, FileManager.DOWN_RIGHT_CODE)) {
                            // Reached for the remaining angles 293–337.
                            currentCode = FileManager.DOWN_RIGHT_CODE;
                            mygame.evaluateJavascript(currentCode, null);
                        }
                    }
                }
            }
        });

        //获取选取的文件
        fileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Cancelling the picker returns a non-OK code, and nothing changes.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            Uri selectedFileUri = data.getData();
                            // The helper returns the name and the extension; a null extension
                            // becomes "" so the `equalsIgnoreCase` checks below fall through to
                            // the error dialog instead of throwing.
                            String[] needDatas = FileManager.extractFileNameAndFormat(MainActivity.this, selectedFileUri);
                            String gameName = needDatas[0];
                            String fileFormat = needDatas[1] == null ? "" : needDatas[1];
                            String core = "mgba";
                            Log.e("log", "Uri:" + selectedFileUri);
                            Log.e("log", "gameName:" + gameName);
                            Log.e("log", "fileFormat:" + fileFormat);
                            //按格式选择核心，未知格式显示错误对话框
                            if (fileFormat.equalsIgnoreCase("gba")) {
                                core = "mgba";
                            } else if (fileFormat.equalsIgnoreCase("gb") || fileFormat.equalsIgnoreCase("gbc")) {
                                core = "gambatte";
                            } else if (fileFormat.equalsIgnoreCase("nes")) {
                                core = "fceumm";
                            } else if (fileFormat.equalsIgnoreCase("sfc") || fileFormat.equalsIgnoreCase("smc") || fileFormat.equalsIgnoreCase("srm")) {
                                core = "snes9x";
                            } else if (fileFormat.equalsIgnoreCase("bin") || fileFormat.equalsIgnoreCase("smd") || fileFormat.equalsIgnoreCase("md") || fileFormat.equalsIgnoreCase("mdx")) {
                                // Example: "Sonic.SMD" gives the extension "SMD", which matches
                                // "smd" ignoring case and selects `genesis_plus_gx`.
                                core = "genesis_plus_gx";
                            } else {
                                // Unknown extensions return before the reload, so any game already
                                // running stays loaded.
                                showErrorMessage();
                                return;
                            }

                            if (!core.equals(mCore)) {
                                mCore = core;
                            }

                            // The game is marked not started and the stale quick-save state is
                            // dropped, so `quickLoad` reads the new game's own slot-1 file.
                            isStart = false;
                            MainActivity.this.gameName = gameName;
                            quickLoadData = null;
                            // Reloads the page with the chosen core; the ROM itself is injected by
                            // the delayed task below.
                            mygame.loadUrl("file:///android_asset/www/emugame.html?type=" + mCore+"&xxload=1");
                            //延时300毫秒后，开始向游戏传递游戏
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Sets two page globals. `JSONObject.quote` escapes quotes
                                        // and backslashes so any name yields a valid JS string;
                                        // for example, name Zelda and format gba give
                                        // `lm_game_name = "Zelda";lm_gamefile_name =
                                        // "Zelda.gba";`.
                                        String gName = "lm_game_name = " + JSONObject.quote(gameName) + ";lm_gamefile_name = " + JSONObject.quote(gameName + "." + fileFormat) + ";";
                                        mygame.evaluateJavascript(gName, null);
                                        InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
                                        // The whole ROM is read into memory and then held again as
                                        // base64, about four thirds of its size.
                                        byte[] bytes = readBytes(inputStream);
                                        inputStream.close();
                                        // `NO_WRAP` keeps the base64 on one line; a line break
                                        // inside the single-quoted JS string would end the literal
                                        // and break the script.
                                        String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                        // The page fetches the data URL into a Blob and hands it
                                        // to `gameManager.getGameIos`.
                                        StringBuffer buffer = new StringBuffer("var blob = fetch('data:application/octet-stream;base64,");
                                        buffer.append(base64Data).append("').then(res => res.blob()).then(blob => {\n" +
                                                "    gameManager.getGameIos(blob);\n" +
                                                "});");

                                        // 注入 JavaScript 代码到 WebView 中
                                        mygame.evaluateJavascript(buffer.toString(), null);
                                        // Set as soon as the script is queued, not when the page
                                        // finishes loading the ROM.
                                        isStart = true;
                                    } catch (Exception e) {
                                        // On a read failure only a log entry is made and `isStart`
                                        // stays false, so the game actions keep showing the
                                        // prompt.
                                        Log.e("File Reading Error", e.toString());
                                    }
                                }
                            };
                            handler.postDelayed(runnable, 300);
                        }
                    }
                });

        //加载存档
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // The slot number comes from `FileManager.need_load_card`; for
                            // example, gameName Zelda and slot 3 read "Zelda-3.state".
                            Log.e("test", gameName + "-" + FileManager.need_load_card + ".state");
                            FileManager.readFromFile(MainActivity.this, gameName + "-" + FileManager.need_load_card + ".state", new FileManager.OnFileReadListener() {
                                @Override
                                public void onFileRead(String fileContents) {
                                    // The read result is posted to the UI thread before touching
                                    // the WebView, whatever thread `readFromFile` reports on.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The state text goes between double quotes unescaped,
                                            // so it must hold no double quote, backslash or line
                                            // break.
                                            mygame.evaluateJavascript("gameManager.loadGameData4IOS(\"" + fileContents + "\")", null);
                                        }
                                    });

                                }
                            });
                        }
                    }
                });

        //新页面返回启动游戏
        fileManagerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // The literal string "null" in the `name` extra means no game was
                            // chosen in the file manager, and the system picker is opened instead.
                            String game_name = result.getData().getStringExtra("name");
                            if (game_name.equals("null")) {
                                Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                pickFileIntent.setType("*/*");
                                fileLauncher.launch(pickFileIntent);
                            } else {
                                // The `type` extra becomes the core; `vba_next` is replaced by
                                // `mgba`, so it never reaches the page or the cache file name.
                                mCore = result.getData().getStringExtra("type");
                                if(mCore.equals("vba_next")){
                                    mCore="mgba";
                                }
                                gameName = game_name;
                                quickLoadData = null;
                                // A cached copy is looked up as "<name>.<core>", for example
                                // "Zelda.mgba", which is the name the `cache{` handler writes.
                                if(FileManager.isFileHave(MainActivity.this,gameName+"."+mCore)){
                                    Log.e("test","文件已缓存");
                                    FileManager.readFromFile(MainActivity.this, gameName+"."+mCore, new FileManager.OnFileReadListener() {
                                        @Override
                                        public void onFileRead(String fileContents) {
                                            // `cache_file` is filled before the page reloads with
                                            // `cache=yes`, so it is ready when the page sends
                                            // `get_cache_file`.
                                            cache_file=fileContents;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mygame.loadUrl("file:///android_asset/www/emugame.html?name=" + gameName + "&type=" + mCore+"&cache=yes");
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    // With no cache, the page gets only the name and the core in
                                    // its query string.
                                    mygame.loadUrl("file:///android_asset/www/emugame.html?name=" + gameName + "&type=" + mCore);
                                }
                            }
                        }
                    }
                });

        circleView.setOnCircleTouchListener(new CircleView.OnCircleTouchListener() {
            @Override
            public void onCircleTouch(String text, boolean isDown) {
                // 在这里处理 WebView 相关逻辑
                if(isDown){
                    // Each press vibrates, even for a label with no case below.
                    zhendong();
                    // A press sends keydown only for the key mapped to the touched circle's label.
                    switch (text) {
                        case "Green":
                            mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyS\")", null);
                            break;
                        case "Cyan":
                            mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyZ\")", null);
                            break;
                        case "Center Circle":
                            mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyX\")", null);
                            break;
                        case "Blue":
                            mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyA\")", null);
                            break;
                        case "Red":
                            mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyW\")", null);
                            break;
                        case "Yellow":
                            mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyQ\")", null);
                            break;
                    }
                }else{
                    // On release, the label is only logged: keyup is sent for all six keys, so no
                    // key can stay held whichever circle was lifted.
                    Log.e("test",text+"up");
                    mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyX\")", null);
                    mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyZ\")", null);
                    mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyA\")", null);
                    mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyS\")", null);
                    mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyQ\")", null);
                    mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyW\")", null);
                }

            }
        });
    }

    //打开文件管理
    public void openFileManager(View view) {
        // Hides the menu first, then chooses the route by `version`. An empty version (from a
        // non-OK response) is not "1", so it also opens the file manager.
        menuView.setVisibility(View.GONE);
        if(version.equals("1")){
            Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickFileIntent.setType("*/*");
            fileLauncher.launch(pickFileIntent);
        }else{
            // Persisting the version lets the next `onCreate` skip the network fetch.
            LocalStrUtils.getInstance(MainActivity.this).putString("version",version);
            Intent openFileManagerIntent = new Intent(MainActivity.this, FileManagerActivity.class);
            fileManagerLauncher.launch(openFileManagerIntent);
        }

    }

    //显示错误信息
    private void showErrorMessage() {
        // The extensions listed in this dialog mirror the extension chain in the `fileLauncher`
        // callback, so any format added there should be added here as well.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("未知格式，请参照如下：\nGameBoy支持格式：.gba、.gb、.gbc\n超任支持格式：.sfc、.smc、.srm\n世嘉支持格式：.bin、.smd、.md、.mdx、\n红白机支持格式: .nes");
        builder.setNegativeButton("确定", null);
        builder.create().show();
    }

    private void showNoStartMessage() {
        // Shown by every action that `isStart` gates.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("请先点击菜单“加载文件“，选择你的游戏文件");
        builder.setNegativeButton("确定", null);
        builder.create().show();
    }

    //得到文件二进制
    private byte[] readBytes(InputStream inputStream) throws IOException {
        // Copies the stream in 1 KB chunks until `read` returns -1; closing the stream is left to
        // the caller.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    //选择键点击
    public void clickSelect(View view) {
        // Without a started game, only the prompt is shown and the key is never pressed.
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        zhendong();
        // A tap is simulated as keydown now and keyup 50 ms later. `Handler()` binds to the
        // calling thread's looper, which here is the UI thread.
        mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"ShiftRight\")", null);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"ShiftRight\")", null);
            }
        };
        handler.postDelayed(runnable, 50);
    }

    //开始键点击
    public void clickStart(View view) {
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        zhendong();
        mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"Enter\")", null);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"Enter\")", null);
            }
        };
        handler.postDelayed(runnable, 50);
    }

    //打开菜单
    public void openMenu(View view) {
        // Toggles between visible and gone; every menu action below hides the menu again.
        if (menuView.getVisibility() != View.VISIBLE) {
            menuView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * 实现旋转并居中
     */
    public void rotateAndCenter() {
        // Uses the `ConstraintSet` cloned by `rotateScreen`. The game view is centred vertically,
        // the circle buttons are pinned to the bottom, the joystick to the top and the menu, Start
        // and Select buttons to the right, and then every view is animated to 90 degrees. Rotation
        // is a drawing transform only, so these constraints place the unrotated boxes.
        ConstraintLayout myLayout = findViewById(R.id.myLayout);
        newSet.connect(mygame.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        newSet.connect(mygame.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        newSet.connect(circleView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        newSet.connect(circleView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        newSet.connect(circleView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);

        // The top anchor is cleared so the circle hangs from the bottom only and no longer sits
        // below the game.
        newSet.clear(circleView.getId(), ConstraintSet.TOP);
        newSet.connect(joystickView.getId(), ConstraintSet.LEFT, mygame.getId(), ConstraintSet.LEFT);
        newSet.connect(joystickView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        newSet.connect(joystickView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        newSet.clear(joystickView.getId(), ConstraintSet.BOTTOM);
        newSet.connect(btnMenu.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        newSet.connect(btnMenu.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        newSet.clear(btnMenu.getId(), ConstraintSet.LEFT);
        newSet.clear(btnMenu.getId(), ConstraintSet.BOTTOM);
        // `ConstraintSet` margins are in pixels, so these offsets vary in size with screen
        // density.
        newSet.setMargin(btnMenu.getId(), ConstraintSet.TOP, 40);
        newSet.setMargin(btnMenu.getId(), ConstraintSet.RIGHT, 40);
        newSet.connect(btnStart.getId(), ConstraintSet.RIGHT, btnMenu.getId(), ConstraintSet.RIGHT);
        newSet.connect(btnStart.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        newSet.clear(btnStart.getId(), ConstraintSet.LEFT);
        newSet.clear(btnStart.getId(), ConstraintSet.TOP);
        newSet.setMargin(btnStart.getId(), ConstraintSet.BOTTOM, 80);
        newSet.setMargin(btnStart.getId(), ConstraintSet.RIGHT, 0);
        newSet.setMargin(btnStart.getId(), ConstraintSet.LEFT, 0);
        newSet.setMargin(btnStart.getId(), ConstraintSet.TOP, 0);
        newSet.connect(btnSelect.getId(), ConstraintSet.RIGHT, btnMenu.getId(), ConstraintSet.RIGHT);
        // Select is stacked above Start, 100 px above its top edge.
        newSet.connect(btnSelect.getId(), ConstraintSet.BOTTOM, btnStart.getId(), ConstraintSet.TOP);
        newSet.clear(btnSelect.getId(), ConstraintSet.LEFT);
        newSet.clear(btnSelect.getId(), ConstraintSet.TOP);
        newSet.setMargin(btnSelect.getId(), ConstraintSet.LEFT, 0);
        newSet.setMargin(btnSelect.getId(), ConstraintSet.TOP, 0);
        newSet.setMargin(btnSelect.getId(), ConstraintSet.BOTTOM, 100);
        newSet.setMargin(btnSelect.getId(), ConstraintSet.RIGHT, 0);
        // Constraints take effect only here; the rotation animations start after the new layout is
        // applied.
        newSet.applyTo(myLayout);

        rotate90(mygame);
        rotate90(joystickView);
        rotate90(circleView);
        rotate90(btnSelect);
        rotate90(btnStart);
        rotate90(btnMenu);
        rotate90(menuView);
    }

    /**
     * 实现摆正
     */
    public void rotateAndTop() {
        // Restores the portrait arrangement: the game is pinned to the top and the joystick,
        // circle, Select and Start controls sit below it, with the menu button at the bottom
        // centre, and then every view is animated back to 0 degrees.
        ConstraintLayout myLayout = findViewById(R.id.myLayout);
        newSet.connect(mygame.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        // The bottom anchor is cleared so the game view is no longer centred and sits at the top.
        newSet.clear(mygame.getId(), ConstraintSet.BOTTOM);
        newSet.clear(circleView.getId(), ConstraintSet.LEFT);
        newSet.connect(circleView.getId(), ConstraintSet.TOP, mygame.getId(), ConstraintSet.BOTTOM);
        newSet.connect(circleView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        newSet.connect(circleView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        newSet.connect(joystickView.getId(), ConstraintSet.LEFT, mygame.getId(), ConstraintSet.LEFT);
        newSet.connect(joystickView.getId(), ConstraintSet.TOP, mygame.getId(), ConstraintSet.BOTTOM);
        newSet.connect(joystickView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        newSet.clear(joystickView.getId(), ConstraintSet.RIGHT);
        newSet.connect(btnSelect.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        newSet.connect(btnSelect.getId(), ConstraintSet.TOP, mygame.getId(), ConstraintSet.BOTTOM);
        newSet.clear(btnSelect.getId(), ConstraintSet.BOTTOM);
        newSet.clear(btnSelect.getId(), ConstraintSet.RIGHT);

        newSet.connect(btnStart.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        newSet.connect(btnStart.getId(), ConstraintSet.TOP, mygame.getId(), ConstraintSet.BOTTOM);
        newSet.clear(btnStart.getId(), ConstraintSet.BOTTOM);
        newSet.clear(btnStart.getId(), ConstraintSet.LEFT);
        newSet.setMargin(btnStart.getId(), ConstraintSet.BOTTOM, 0);
        newSet.setMargin(btnStart.getId(), ConstraintSet.RIGHT, 0);

        newSet.connect(btnMenu.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        newSet.connect(btnMenu.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        newSet.connect(btnMenu.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        newSet.clear(btnMenu.getId(), ConstraintSet.TOP);
        // The margins set in landscape are zeroed so the menu button does not keep its 40 px
        // offsets.
        newSet.setMargin(btnMenu.getId(), ConstraintSet.TOP, 0);
        newSet.setMargin(btnMenu.getId(), ConstraintSet.RIGHT, 0);
        newSet.applyTo(myLayout);

        rotate0(mygame);
        rotate0(joystickView);
        rotate0(circleView);
        rotate0(btnSelect);
        rotate0(btnStart);
        rotate0(btnMenu);
        rotate0(menuView);
    }

    private void rotate90(View view) {
        // Animates the `rotation` property from 0 to 90 degrees over 500 ms, easing in and out.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 90f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

    }

    private void rotate0(View view) {
        // Reverse of `rotate90`, animating from 90 back to 0 degrees.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 90f, 0f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    //旋转屏幕
    public void rotateScreen(View view) {
        menuView.setVisibility(View.GONE);
        ConstraintLayout myLayout = findViewById(R.id.myLayout);
        // A fresh clone of the live layout is taken on each toggle, so each rotation edits the
        // constraints currently in effect.
        newSet = new ConstraintSet();
        newSet.clone(myLayout);
        // `screen_dire` alternates between 0 and 1, so taps alternate between landscape and
        // portrait; neither layout method reads the flag, so the order of the assignment and the
        // call does not matter.
        if (screen_dire == 0) {
            rotateAndCenter();
            screen_dire = 1;
        } else {
            screen_dire = 0;
            rotateAndTop();
        }
    }

    //快速存档
    public void quickSave(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        // The save result comes back later, asynchronously, through `showToast`; this flag makes
        // that reply go to slot 1.
        isQuickSave = true;
        mygame.evaluateJavascript("gameManager.saveGame()", null);
    }

    //解析字符串
    public String[] extractFileNameAndFormat(String filePath) {
        // Captures the last path segment split at its final dot, because the extension group
        // cannot contain a dot and the name group cannot cross a '/'. For example,
        // "/roms/Pokemon.Red.gb" gives ["Pokemon.Red", "gb"]; a path with no dot gives ["", ""].
        String[] result = new String[2];
        Pattern pattern = Pattern.compile("([^/]+)\\.([^.]+)$");
        Matcher matcher = pattern.matcher(filePath);

        if (matcher.find()) {
            result[0] = matcher.group(1);
            result[1] = matcher.group(2);
        } else {
            result[0] = "";
            result[1] = "";
        }

        return result;
    }

    //解析存档信息
    public String[] parseSaveString(String input) {
        // Splits "lm_save{A}B" at the first '}' (reluctant match), so A may hold no '}'. Without
        // DOTALL, B stops at the first line break; for example, "lm_save{img}state" gives ["img",
        // "state"]. Returns null when there is no match.
        Pattern pattern = Pattern.compile("lm_save\\{(.*?)\\}(.*)");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return new String[]{matcher.group(1), matcher.group(2)};
        }

        return null;
    }

    //解析游戏信息
    public String[] parseGameString(String input) {
        // Same split for "cache{suffix}data"; for example, "cache{mgba}DATA" gives ["mgba",
        // "DATA"]. Returns null when there is no match.
        Pattern pattern = Pattern.compile("cache\\{(.*?)\\}(.*)");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return new String[]{matcher.group(1), matcher.group(2)};
        }
        return null;
    }

    //快速读档
    private String quickLoadData;

    public void quickLoad(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        // A state kept in memory is injected directly, with no file read.
        if (quickLoadData != null) {
            Log.e("test", "gameManager.loadGameData4IOS(\"" + quickLoadData + "\")");
            mygame.evaluateJavascript("gameManager.loadGameData4IOS(\"" + quickLoadData + "\")", null);
        } else {
            // The file name matches what a quick save writes, for example "Zelda-1.state"; the
            // contents are then kept in memory for later loads.
            FileManager.readFromFile(this, gameName + "-1.state", new FileManager.OnFileReadListener() {
                @Override
                public void onFileRead(String fileContents) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            quickLoadData = fileContents;
                            mygame.evaluateJavascript("gameManager.loadGameData4IOS(\"" + quickLoadData + "\")", null);
                        }
                    });
                }
            });
        }
    }

    //震动
    private void zhendong() {
        // A 20 ms pulse on every button press; vibrating requires the VIBRATE permission.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(20);
    }

    //桥梁类
    class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Receive messages from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            // Bridge methods run on a WebView background thread, so every WebView or activity call
            // here is posted with `runOnUiThread`. The message prefix picks the action.
            if (toast.startsWith("lm_save{")) {
                if (isQuickSave) {
                    // The flag is reset before parsing, so the next save defaults to the states
                    // screen even if this reply fails to parse.
                    isQuickSave = false;
                    String[] strings = parseSaveString(toast);
                    if(strings!=null){
                        quickLoadData=strings[1];
                        // The first part is written as "<name>-1.png" and the state as
                        // "<name>-1.state"; the state is also kept in memory for `quickLoad`.
                        FileManager.writeToFile(strings[0], gameName+"-1.png", MainActivity.this);
                        FileManager.writeToFile(quickLoadData, gameName+"-1.state", MainActivity.this);
                    }
                } else {
                    String[] strings = parseSaveString(toast);
                    if(strings!=null){
                        // Both parts are parked in static `FileManager` fields, and
                        // `StatesActivity` is opened in save mode with the game name.
                        FileManager.temp_png_datas=strings[0];
                        FileManager.temp_state_datas=strings[1];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(MainActivity.this,StatesActivity.class);
                                i.putExtra("gameName", gameName);
                                i.putExtra("isSave", true);
                                startActivity(i);
                            }
                        });
                    }
                }
            }else if(toast.startsWith("lm_init_succ")){
                // The cached and by-name load paths never set `isStart` themselves and rely on
                // this message from the page.
                isStart=true;
            }else if(toast.startsWith("get_cache_file")){
                // `cache_file` goes into the data URL as is, so it must already be base64 text, as
                // the injection script built in the picker path expects.
                StringBuffer buffer = new StringBuffer("var blob = fetch('data:application/octet-stream;base64,");
                buffer.append(cache_file).append("').then(res => res.blob()).then(blob => {\n" +
                        "    gameManager.getGameIos(blob);\n" +
                        "});");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the file name the page expects from the core; for example, core
                        // `snes9x` and name Mario give `lm_gamefile_name = "Mario.sfc";`, and an
                        // unlisted core falls back to ".zip".
                        String gName=gameName+".gba";
                        if(mCore.equals("fceumm")){
                            gName=gameName+".nes";
                        }else if(mCore.equals("snes9x")){
                            gName=gameName+".sfc";
                        }else if(mCore.equals("mgba")){
                            gName=gameName+".gba";
                        }else if(mCore.equals("genesis_plus_gx")){
                            gName=gameName+".bin";
                        }else if(mCore.equals("gambatte")){
                            gName=gameName+".gb";
                        }else{
                            gName=gameName+".zip";
                        }
                        gName="lm_gamefile_name = " + JSONObject.quote(gName) + ";";

                        mygame.evaluateJavascript(gName, null);
                        // The callback fires after the script has been evaluated, which drops the
                        // large string; the fetch keeps running inside the page.
                        mygame.evaluateJavascript(buffer.toString(), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                cache_file=null;
                            }
                        });
                    }
                });
            }else if(toast.startsWith("cache{")){
                Log.e("test","缓存游戏："+gameName);
                // The message carries a suffix and the ROM data; the suffix is used below as the
                // cache file's extension.
                String[] strings = parseGameString(toast);
                toast.replace("lm_cache_", "");
                // A suffix containing '/' or '\' is refused, so the write stays a single file name
                // beside the others.
                if (strings[0].indexOf('/') >= 0 || strings[0].indexOf('\\') >= 0) {
                    return;
                }
                // Writes "<name>.<suffix>", which `fileManagerLauncher` later finds when the
                // suffix equals the core name.
                FileManager.writeToFile(strings[1], gameName+"."+strings[0], MainActivity.this);
            }
        }
    }

    public void toSave(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        // Clearing the flag sends the reply to `StatesActivity` in save mode instead of slot 1.
        isQuickSave = false;
        mygame.evaluateJavascript("gameManager.saveGame()", null);
    }

    public void toLoad(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        Intent openStatesIntent = new Intent(MainActivity.this, StatesActivity.class);
        openStatesIntent.putExtra("gameName", gameName);
        openStatesIntent.putExtra("isSave", false);
        // Launched through `resultLauncher`, whose OK result loads the slot file given by
        // `FileManager.need_load_card`.
        resultLauncher.launch(openStatesIntent);
    }

    //重启
    public void resetGame(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        // Taps KeyH the same way Select and Start are tapped: keydown, then keyup 50 ms later.
        mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"KeyH\")", null);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"KeyH\")", null);
            }
        };
        handler.postDelayed(runnable, 50);
    }
    //切换声音
    public void audioClick(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        // Taps F9 as a 50 ms keydown/keyup pair.
        mygame.evaluateJavascript("sendVirtualKey(\"keydown\", \"F9\")", null);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                mygame.evaluateJavascript("sendVirtualKey(\"keyup\", \"F9\")", null);
            }
        };
        handler.postDelayed(runnable, 50);
    }

    //倍速
    public void speedClick(View view) {
        menuView.setVisibility(View.GONE);
        if (!isStart) {
            showNoStartMessage();
            return;
        }
        // Unlike the other buttons, KeyL is held: keydown while fast and keyup when toggled off,
        // with no timed release.
        isFast = !isFast;
        String useString;
        if (isFast) {
            useString = "sendVirtualKey(\"keydown\", \"KeyL\")";
        } else {
            useString = "sendVirtualKey(\"keyup\", \"KeyL\")";
        }
        mygame.evaluateJavascript(useString, null);
    }

    //关闭菜单
    public void closeDialog(View view) {
        // Only hides the menu; no game state changes.
        menuView.setVisibility(View.GONE);
    }

    //应用设置
    public void openQita(View view) {
        menuView.setVisibility(View.GONE);
        // Opens the settings screen with no `isStart` check, so it works before a game is loaded.
        Intent openAppSetIntent = new Intent(MainActivity.this, AppSetActivity.class);
        startActivity(openAppSetIntent);
    }

    private String getAppVersion() throws Exception {
        String path="https://gitee.com/example-user/file/raw/master/meg";
        URL url =new URL(path);
        // Only a 5 s connect timeout is set. The whole response body is returned untrimmed, so
        // only a body of exactly "1" selects the system picker; a non-OK status returns "", and
        // thrown exceptions reach the calling thread.
        HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
        try {
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestMethod("GET");
            if(httpURLConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpURLConnection.getInputStream();
                byte[] data=read(inputStream);
                return new String(data, StandardCharsets.UTF_8);
            }else{
                return "";
            }
        } finally {
            // The connection is released on every path, both returns and thrown exceptions alike.
            httpURLConnection.disconnect();
        }

    }

    private byte[]  read(InputStream inputStream) throws Exception{
        // Same chunked copy as `readBytes`, but this one closes the stream itself.
        ByteArrayOutputStream outStream=new ByteArrayOutputStream();
        byte[] buffer =new byte[1024];
        int len=0;
        while((len=inputStream.read(buffer))!=-1){
            outStream.write(buffer, 0, len);
        }
        inputStream.close();
        return  outStream.toByteArray();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView after `super.onDestroy` frees the emulator page and its resources
        // with the activity.
        mygame.destroy();
    }
}
