/*
 * Lets the user pick a game from a remote JSON list and returns the pick to the calling activity.
 * The list for the current category (selectName) comes from a local cache keyed "history_" +
 * category or, when that is empty, from getHistory on a background thread. It is then parsed into
 * array and bound through MAdapter in addRecycler on the UI thread. A row click stores "name" and
 * "type" as the result first, then either shows a loaded rewarded interstitial or finishes. The
 * reward callback, or a failure to show the ad, finishes later. Picking a category in the dialog
 * always refetches from the network, and localFile returns a marker result without a list choice.
 */
package com.norrazo.hpl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerActivity extends AppCompatActivity implements OnUserEarnedRewardListener {

    private RecyclerView recyclerView;
    private RelativeLayout containerView;
    /**
     * Default category. It forms both the cache key and the last path segment of the fetch URL.
     */
    private String selectName = "gba";
    /**
     * Replaced from background threads before addRecycler is posted. Each adapter keeps the
     * reference it was given.
     */
    private JSONArray array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        containerView = findViewById(R.id.containerView);
        recyclerView = findViewById(R.id.recyclerView);
        // Both ads load only after SDK initialisation completes. By then containerView may or may
        // not have a width, which getAdSize handles.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadAd();
                loadBanner();
            }
        });
        // A non-empty cached value is used without any network call. So on start the list only
        // changes after reloadData has rewritten the cache for this category.
        String history = LocalStrUtils.getInstance(this).getString("history_" + selectName);
        if (TextUtils.isEmpty(history)) {
            // Network access has to leave the main thread, since Android rejects it there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String json = getHistory();
                        // If the fetch or the parse throws, the error is only printed and the
                        // RecyclerView keeps no adapter, so the screen shows an empty list.
                        array = new JSONArray(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cache is written only after parsing succeeded, so an
                                // unparseable response is never stored.
                                LocalStrUtils.getInstance(FileManagerActivity.this).putString("history_" + selectName, json);
                                addRecycler();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            try {
                array = new JSONArray(history);
                addRecycler();
            } catch (JSONException e) {
                // A cached string that is not a JSON array surfaces as an unchecked exception from
                // onCreate.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Null until an ad loads, and set back to null after dismissal or a failed show. So each
     * loaded ad is shown at most once and is not reloaded here.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;

    public void loadAd() {
        RewardedInterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedInterstitialAd ad) {
                        rewardedInterstitialAd = ad;
                        rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                Log.d("TAG", "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("TAG", "Ad dismissed fullscreen content.");
                                // If the user closes the ad without earning the reward, the
                                // activity stays open. The next row click then finishes directly
                                // because the field is null.
                                rewardedInterstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.e("TAG", "Ad failed to show fullscreen content.");
                                rewardedInterstitialAd = null;
                                // The result was already set by the row click, so the caller still
                                // receives the chosen game.
                                finish();
                            }

                            @Override
                            public void onAdImpression() {
                                Log.d("TAG", "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("TAG", "Ad showed fullscreen content.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // With no ad, a row click finishes immediately.
                        rewardedInterstitialAd = null;
                    }
                });
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = containerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp and truncates. A 1080-pixel container at density 2.75 gives 392
        // dp.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // Clears the container so a repeated call does not stack banners.
        containerView.removeAllViews();
        containerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Builds a fresh adapter and layout manager on each call, so a reload replaces the previous
     * list completely.
     */
    private void addRecycler() {
        MAdapter adapter = new MAdapter(FileManagerActivity.this, array);
        recyclerView.setLayoutManager(new LinearLayoutManager(FileManagerActivity.this));
        recyclerView.setAdapter(adapter);
        adapter.setOnMyItemClickListener(new MAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(JSONObject jsonObject) {
                // optString yields "" rather than throwing when the key is absent.
                String name = jsonObject.optString("name");
                String type = jsonObject.optString("type");
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("type", type);
                // The result is set before the ad so that every later exit path returns this
                // selection: reward, failed show or direct finish.
                setResult(RESULT_OK, intent);
                if (rewardedInterstitialAd != null) {
                    // This activity is the reward listener, so earning the reward finishes it
                    // through onUserEarnedReward.
                    rewardedInterstitialAd.show(FileManagerActivity.this, FileManagerActivity.this);
                } else{
                    finish();
                }
            }
        });
    }

    /**
     * Only the connect timeout is set, to 5000 ms. Any status other than 200 returns null. The
     * body is fully read before the finally block disconnects.
     */
    private String getHistory() throws Exception {
        URL url = new URL("https://json.example/emu17/static/json/" + selectName + ".json");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] data = read(conn.getInputStream());
                return new String(data, StandardCharsets.UTF_8);
            }
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it.
     */
    private byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        in.close();
        return outputStream.toByteArray();
    }

    /**
     * Displays each JSON object's "title" and "imageurl", and hands the whole object to the click
     * listener, from which the activity takes "name" and "type".
     */
    static class MAdapter extends RecyclerView.Adapter<MAdapter.MyHolder> {
        private final JSONArray array;
        private OnMyItemClickListener onMyItemClickListener;
        private final Context context;

        public MAdapter(Context context, JSONArray array) {
            this.context = context;
            this.array = array;
        }

        interface OnMyItemClickListener {
            void onItemClick(JSONObject jsonObject);
        }

        public void setOnMyItemClickListener(OnMyItemClickListener onMyItemClickListener) {
            this.onMyItemClickListener = onMyItemClickListener;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_game, null, false);
            return new MyHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            try {
                // getString throws if "title" or "imageurl" is missing. The exception is caught
                // below, where a reused row drops its earlier item's click handler.
                JSONObject finalObject = (JSONObject) array.get(position);
                holder.textView.setText(finalObject.getString("title"));
                // Loads the image asynchronously, resized to 120 by 100 pixels and center-cropped
                // into the row's image view.
                Picasso.get().load(finalObject.getString("imageurl")).resize(120, 100).centerCrop().into(holder.imageView);
                // Set on every bind because holders are reused for different positions and must
                // not keep a previous item's object.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMyItemClickListener != null) {
                            onMyItemClickListener.onItemClick(finalObject);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                holder.itemView.setOnClickListener(null);
            }

        }

        @Override
        public int getItemCount() {
            // Follows the live array. The array is never modified after the adapter is created,
            // because reloads build a new adapter.
            return array.length();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            TextView textView;
            ImageView imageView;

            public MyHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        finish();
    }

    /**
     * Finishing without setting a result gives the caller RESULT_CANCELED, unless an earlier row
     * click already set RESULT_OK with a selection.
     */
    public void closePage(View view) {
        finish();
    }

    public void qiehuan(View view) {
        showChoiceDialog();

    }

    public void showChoiceDialog() {
        // Each entry becomes selectName and therefore the URL segment and cache key of the next
        // fetch.
        final String[] choices = {"gba", "gb", "fc", "md", "sfc", "jieji"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择一个选项");
        // -1 leaves no entry preselected.
        builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedChoice = choices[which];
                selectName = selectedChoice;
                // Always refetches, even when a cache entry for this category exists. The toast
                // and dismissal happen right away, while the list updates when the fetch finishes.
                reloadData();
                Toast.makeText(FileManagerActivity.this, "你选择了: " + selectedChoice, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Same path as the first fetch in onCreate, but without the cache check. The new cache entry
     * and list appear only after a successful download and parse.
     */
    private void reloadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = getHistory();
                    array = new JSONArray(json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LocalStrUtils.getInstance(FileManagerActivity.this).putString("history_" + selectName, json);
                            addRecycler();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void localFile(View view) {
        Intent intent = new Intent();
        // Sends the four-letter string "null", not a null reference, and no "type" extra. A caller
        // has to compare against that literal text.
        intent.putExtra("name", "null");
        setResult(RESULT_OK, intent);
        finish();

    }
}
