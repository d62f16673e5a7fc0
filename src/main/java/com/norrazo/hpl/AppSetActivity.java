/*
 * Settings screen whose public methods take the clicked View and act as click handlers. One closes
 * the screen, one shows a share dialog that can copy a store link to the clipboard, one opens the
 * app's store page, and one shows a dialog listing the supported game file formats. No state is
 * kept between calls, and each handler builds its dialog or intent afresh from getPackageName().
 */
package com.norrazo.hpl;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AppSetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_set);
    }

    public void closePage(View view) {
        finish();
    }

    public void fenxiangapp(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message embeds this package's id in a web store URL, so the copied text points at
        // the installed package. s is effectively final, which lets the click listener below
        // capture it.
        String s = "这是一个非常有趣的app，分享您跟我一起使用。下载地址：https://play.google.com/store/apps/details?id="+this.getPackageName();
        builder.setMessage(s);
        builder.setPositiveButton("复制以上文字", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", s);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(AppSetActivity.this, "复制到剪贴板成功", Toast.LENGTH_SHORT).show();

            }
        });
        // A null listener on the negative button simply dismisses the dialog.
        builder.setNegativeButton("取消", null);
        builder.create().show();

    }

    public void fankuiapp(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // resolveActivity returns null when no installed app handles the market: scheme, so
            // the web URL is tried next. If that also resolves to nothing, the handler does
            // nothing at all.
            intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivity(intent);
            }
            else{
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
                if (intent2.resolveActivity(this.getPackageManager()) != null) {
                    this.startActivity(intent2);
                }
            }
        } catch (ActivityNotFoundException anfe) {
            // startActivity can still throw when no activity accepts the intent; the failure is
            // only logged and the user sees no message.
            Log.e("shezhi", "GoogleMarket Intent not found");
        }

    }

    public void shuoming(View view) {
        // The help text is static, and the single button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String s = "持多种经典游戏格式，包括 GBA、GB、GBC、SFC、MD、NES 等，让你能够轻松畅玩众多怀旧游戏\n" +
                "GameBoy支持格式：.gba、.gb、.gbc\n" +
                "超任支持格式：.sfc、.smc、.srm\n" +
                "世嘉支持格式：.bin、.smd、.md、.mdx、\n" +
                "红白机支持格式: .nes";
        builder.setMessage(s);
        builder.setNegativeButton("确定", null);
        builder.create().show();
    }
}
