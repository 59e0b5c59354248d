package com.evrivel.ue4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Consent dialog shown from the splash activity. Agreeing continues the flow, and refusing ends
 * the process.
 */
public class AuthorityDialog {
    private Dialog MyDialog;
    private SplashActivity MySplashActivity;
    private int ThemeID;
    private boolean ShouldHideUI;

    public AuthorityDialog(SplashActivity parent, int theme, boolean shouldHideUI)
    {
        MySplashActivity = parent;
        ThemeID = theme;
        ShouldHideUI = shouldHideUI;

        // With no parent, or a parent that is finishing, there is nothing to show on, so the
        // process exits.
        if (MySplashActivity != null && !MySplashActivity.isFinishing()) {
            MyDialog = new Dialog(MySplashActivity, ThemeID);
            // The user cannot dismiss the dialog with back or an outside tap; one of the two
            // buttons must be used.
            MyDialog.setCancelable(false);

            // Only the system bars depend on ShouldHideUI; the layout, links and buttons are
            // always set up.
            if (ShouldHideUI) {
                View DialogView = MyDialog.getWindow().getDecorView();
                // SYSTEM_UI_FLAG_IMMERSIVE needs API 19, so older devices skip the flags.
                if (Build.VERSION.SDK_INT > 18) {
                    DialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            }

                String PackageName = MyDialog.getContext().getPackageName();
                // The layout and views are looked up by name at runtime, so renaming them in
                // resources breaks these lookups.
                MyDialog.setContentView(MyDialog.getContext().getResources().getIdentifier("authority_dialog", "layout",PackageName));
                // The "web" container stays hidden until a link is tapped; the back button and
                // back key hide it again.
                View WebView = MyDialog.findViewById(MyDialog.getContext().getResources().getIdentifier("web", "id", PackageName));
                android.webkit.WebView wv = (android.webkit.WebView) WebView.findViewById(MyDialog.getContext().getResources().getIdentifier("webView", "id", PackageName));
                wv.getSettings().setJavaScriptEnabled(true);
                SpannableStringBuilder sp = new SpannableStringBuilder();
                sp.append("在您使用我们（星海）服务前，请您务必审慎阅读、充分理解");
                sp.append("游戏许可及服务协议");
                sp.append("、");
                sp.append("隐私保护指引");
                sp.append("、");
                sp.append("第三方信息共享清单");
                sp.append("和");
                sp.append("儿童隐私保护指引");
                sp.append("的各项条款。");
                sp.append("同时，您应特别注意前述协议中免除或者限制我们责任的条款、对您权力进行限制的条款、约定争议解决方式和司法管辖的条款。");
                ClickableSpan gameAgreement = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WebView.setVisibility(View.VISIBLE);
                        wv.loadUrl("https://terms.example/game_contract.shtml");
                    }
                    @Override
                    public void updateDrawState(TextPaint ds){
                        ds.setColor(Color.parseColor("#31c2b6"));
                        ds.setUnderlineText(false);
                    }
                };
                ClickableSpan ServiceAgreement = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WebView.setVisibility(View.VISIBLE);
                        wv.loadUrl("https://rules.example/rule/202503180004");
                    }
                    @Override
                    public void updateDrawState(TextPaint ds){
                        ds.setColor(Color.parseColor("#31c2b6"));
                        ds.setUnderlineText(false);
                    }
                };
                // Offsets are character indices into the text built above. The 27-character intro
                // puts the first title at 27 to 36, and each "、" or "和" takes one index. Any
                // change to the text means recounting all four spans.
                sp.setSpan(gameAgreement, 27, 36, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // Covers the privacy guide title.
                sp.setSpan(ServiceAgreement, 37, 43, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ClickableSpan PrivacyGuide = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WebView.setVisibility(View.VISIBLE);
                        wv.loadUrl("https://rules.example/rule/202503180001");
                    }
                    @Override
                    public void updateDrawState(TextPaint ds){
                        ds.setColor(Color.parseColor("#31c2b6"));
                        ds.setUnderlineText(false);
                    }
                };
                ClickableSpan ChildrenPrivacy = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WebView.setVisibility(View.VISIBLE);
                        wv.loadUrl("https://terms.example/children_privacy.shtml");
                    }
                    @Override
                    public void updateDrawState(TextPaint ds){
                        ds.setColor(Color.parseColor("#31c2b6"));
                        ds.setUnderlineText(false);
                    }
                };
                // Covers the third-party sharing list at 44 to 53; the children's guide title
                // takes 54 to 62.
                sp.setSpan(PrivacyGuide, 44, 53, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                sp.setSpan(ChildrenPrivacy, 54, 62, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);


                TextView TextView = (TextView) MyDialog.findViewById(MyDialog.getContext().getResources().getIdentifier("info", "id", PackageName));
                TextView.setText(sp);
                // Without LinkMovementMethod, taps on the ClickableSpans do nothing.
                TextView.setMovementMethod(LinkMovementMethod.getInstance());

                TextView agree = (TextView) MyDialog.findViewById(MyDialog.getContext().getResources().getIdentifier("confirmBtn", "id", PackageName));
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MySplashActivity!=null)
                            MySplashActivity.finishAuthorityDialogFlow();
                    }
                });

                TextView reject = (TextView) MyDialog.findViewById(MyDialog.getContext().getResources().getIdentifier("refuseBtn", "id", PackageName));
                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refusing consent ends the process at once.
                        System.exit(0);
                    }
                });
                View back = MyDialog.findViewById(MyDialog.getContext().getResources().getIdentifier("back", "id", PackageName));
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebView.setVisibility(View.GONE);
                    }
                });

                // Back closes an open web page first; otherwise it is passed on, and the
                // non-cancelable dialog stays.
                MyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                        if(keyCode == KeyEvent.KEYCODE_BACK && wv.getVisibility() == View.VISIBLE){
                            WebView.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
        } else {
            System.exit(0);
        }
    }

    /**
     * Returns false when the dialog was never created.
     */
    public boolean ToggleAuthorityDialog(boolean Visible)
    {
        if (MyDialog == null)
        {
            return false;
        }

        if (Visible)
        {
            MyDialog.show();
        }
        else
        {
            MyDialog.dismiss();
        }

        return true;
    }
}
