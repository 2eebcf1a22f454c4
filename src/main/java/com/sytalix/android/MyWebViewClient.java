/*
 * Routes every link the page tries to open: custom scheme-like URLs become calls on the owning
 * WebViewActivity, dialogs or new activities, pages on the service host load in place, and other
 * addresses open in CasaWebViewActivity. Each load runs onPageStarted, then possibly
 * onReceivedError, then onPageFinished. They share one progress dialog and an error flag that is
 * cleared at start, set on error and read at finish. onPageFinished uses that flag and the URL to
 * set the header title, header visibility and selected footer button. ProfileCheck adds a periodic
 * profile prompt before coupon and stamp navigation.
 */
package com.sytalix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.db.ShopDto;
import com.sytalix.android.fragment.AccountDialogFragment;
import com.sytalix.android.fragment.StampAuthDialogFragment;
import com.sytalix.android.fragment.TicketUseCheckDialogFragment;
import com.sytalix.android.fragment.TicketUseDialogFragment;
import com.sytalix.android.item.ProgressDialogEx;
import com.sytalix.android.ta00030.R;

//****************************************************************************
//　　MyWebViewClient
//****************************************************************************
public class MyWebViewClient extends WebViewClient {

    /**
     * Set once in the constructor; every branch uses it to find views, reach the support
     * FragmentManager, start activities and call its navigation handlers.
     */
    private WebViewActivity activity = null;
    /**
     * Reset to false in onPageStarted and set to true in onReceivedError, so onPageFinished sees
     * only errors from the current load.
     */
    private boolean bWebViewError = false;
    /**
     * One progress dialog reused for every page load; it is shown on page start and dismissed on
     * finish or before a ticket-use dialog.
     */
    private ProgressDialogEx loading = null;
    /**
     * Passed to every activity and dialog this client opens and formatted into the service URLs
     * that are matched. A null id would be formatted as the text "null".
     */
    private String shopId = null;


    /**
     * Intent extra key under which shopId is passed to every CasaWebViewActivity this client
     * launches.
     */
    public static final String PARAM_SHOP_ID = "shop_id";	// ショップID

    // キーを識別する定数
    private static final String DIALOG_TAG = "dialog";

    /**
     * The progress dialog is built once here against the activity, so this client must not outlive
     * that activity.
     */
    public MyWebViewClient(WebViewActivity context, String shopId) {
        super();
        activity = context;
        loading = new ProgressDialogEx(activity);
        this.shopId = shopId;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        //  トップメニューのお知らせ
        if (url.contains("top-menu-push:")) {
            // The footer notice button view is handed to the activity handler, as a tap on that
            // button would do.
            activity.OnClickTopPush(activity.findViewById(R.id.btnFooterNotice));
            return true;

            //トップメニューのニュース詳細
        } else if (url.contains("top-menu-event://?page_id")) {
            Uri  uri = Uri.parse(url);
            // パラメータの取得
            String pageId = uri.getQueryParameter("page_id");
            activity.OnClickTopEventDetail(pageId);
            return true;

            //  トップメニューのニュース
        } else if (url.contains("top-menu-event:")) {
            activity.OnClickTopEvent(activity.findViewById(R.id.btnFooterEvent));
            return true;

            //  トップメニューのクーポン詳細
        } else if (url.contains("top-menu-coupon://?page_id")) {
            Uri  uri = Uri.parse(url);
            // パラメータの取得
            String pageId = uri.getQueryParameter("page_id");
            activity.OnClickTopCouponDetail(pageId);
            return true;

            //  トップメニューのクーポン
        } else if (url.contains("top-menu-coupon:")) {

            //プロフィールチェック
            ProfileCheck(view);

            // ProfileCheck may show a profile dialog, but the coupon screen still opens right
            // after, because the check does not stop navigation.
            activity.OnClickTopCoupon();
            return true;

            //  トップメニューのスタンプカード
        } else if (url.contains("top-menu-stamp:")) {

            //プロフィールチェック
            ProfileCheck(view);

            // As with coupons, the profile check runs first and the stamp screen opens regardless
            // of its outcome.
            activity.OnClickTopStamp();
            return true;

            //  トップメニューの住宅
        } else if (url.contains("top-menu-house:")) {
            activity.OnClickTopHouse();
            return true;

            //  トップメニューのフォトギャラリー
        } else if (url.contains("top-menu-photo:")) {
            activity.OnClickTopPhoto();
            return true;

            //  トップメニューのムービー
        } else if (url.contains("top-menu-movie:")) {
            activity.OnClickTopMovie();
            return true;

            //  トップメニューの入居者
        } else if (url.contains("top-menu-live:")) {
            activity.OnClickTopLive();
            return true;

            //  トップメニューの入居会社
        } else if (url.contains("top-menu-enterprise:")) {
            activity.OnClickTopEnterprise();
            return true;

            //  トップメニューのマップ
        } else if (url.contains("top-menu-map:")) {
            activity.OnClickTopMap();
            return true;

            //  トップメニューの問い合わせ
        } else if (url.contains("inquiry:")) {
            activity.OnClickInquiry(activity.findViewById(R.id.btnFooterInquiry));
            return true;

            //  トップメニューのマイページ
        } else if (url.contains("top-menu-info://?mypage_flg")) {
            activity.OnClickMypage();
            return true;

            //  トップメニューのINFO
        } else if (url.contains("top-menu-info:")) {
            activity.OnClickTopInfo();
            return true;

            //  トップメニュー内のガイド
        } else if (url.contains("top-menu-guid:")) {
            activity.OnClickTopGuid();
            return true;

            //  トップメニューの電話
        } else if (url.contains("top-menu-tel:")) {
            // Caught before the plain "tel:" test below, so this menu link goes to the activity's
            // handler rather than the dialer.
            activity.OnClickTel(activity.findViewById(R.id.btnFooterTel));
            return true;

            //  電話
        } else if (url.substring(0, "tel:".length()).equals("tel:")) {
            // Reached only when the first four characters are "tel:", a prefix test unlike the
            // other branches. ACTION_DIAL opens the dialer with the number filled in but places no
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;

            // クーポン使用
        } else if (url.contains("couponuse:")) {
            Uri  uri = Uri.parse(url);
            // パラメータの取得
            String couponId = uri.getQueryParameter("coupon_id");

            // A missing coupon_id parameter is passed on as null.
            activity.OnClickCouponUser(couponId);

            return true;

            //ムービーリンク
        } else if (url.contains("movie-link:")) {

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The youtube_key value is appended to the "vnd.youtube:" scheme so a YouTube app can
            // handle it. If no app resolves it, the ActivityNotFoundException is swallowed and the
            // link does nothing.
            intent.setData(Uri.parse("vnd.youtube:" + uri.getQueryParameter("youtube_key")));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //動画アプリがない端末
            }

            return true;

            //詳細ページ
        } else if (url.contains("http://sp.service.example/sp/house/detail") ||
                url.contains("http://sp.service.example/sp/live/detail") ||
                url.contains("http://sp.service.example/sp/enterprise/detail") ||
                url.contains("http://sp.service.example/sp/access-map/detail") ||
                url.contains("http://sp.service.example/sp/guid/detail")) {
            // The whole detail URL for any of the five listed paths goes to the activity, which
            // decides how to show it.
            activity.OnClickFreeDetail(url);
            return true;

            //  テンプレートのリンク
        } else if (url.contains("link://?page_id")) {
            Uri  uri = Uri.parse(url);
            // パラメータの取得
            String pageUrl = uri.getQueryParameter("page_id");
            // The page_id value itself is used as the URL that the new CasaWebViewActivity loads.
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url",pageUrl);
            activity.startActivity(intent);
            return true;

            //リンクリスト
        } else if (url.contains("top-menu-linklist:")) {
            activity.OnClickLinkList();

            return true;

            //住宅リンク
        } else if (url.contains("house-link:")) {

            // The url parameter opens in a new CasaWebViewActivity, then an access log is recorded
            // with category "house" and the mid parameter. The live, enterprise, map and guide
            // branches below follow the same pattern with their own category.
            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url", uri.getQueryParameter("url"));
            activity.startActivity(intent);

            activity.AccessLogUrl("house", uri.getQueryParameter("mid"));
            return true;

            //入居者リンク
        } else if (url.contains("live-link:")) {

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url", uri.getQueryParameter("url"));
            activity.startActivity(intent);

            activity.AccessLogUrl("live", uri.getQueryParameter("mid"));
            return true;

            //入居会社リンク
        } else if (url.contains("enterprise-link:")) {

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url", uri.getQueryParameter("url"));
            activity.startActivity(intent);

            activity.AccessLogUrl("enterprise", uri.getQueryParameter("mid"));
            return true;

            //アクセスリンク
        } else if (url.contains("map-link:")) {

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url", uri.getQueryParameter("url"));
            activity.startActivity(intent);

            activity.AccessLogUrl("map", uri.getQueryParameter("mid"));
            return true;

            //ガイドリンク
        } else if (url.contains("guide-link:")) {

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url", uri.getQueryParameter("url"));
            activity.startActivity(intent);

            activity.AccessLogUrl("guide", uri.getQueryParameter("mid"));
            return true;

            //ホーム
        } else if (url.contains("top-menu-shop:")) {

            activity.OnClickHome(activity.findViewById(R.id.btnFooterHome));
            return true;

            //メニュー
        } else if (url.contains("top-menu-menu:")) {

            //メニュー
            activity.OnClickTopMenu();
            return true;

            //スタンプ
        } else if (url.contains("stamp:")) {

            // The analytics event is sent with the stamp title string before the stamp page is
            // requested.
            activity.sendAnalytics(activity.getString(R.string.navi_title_stamp));

            activity.getStampPage();


            return true;

            //スタンプリセットボタン
        } else if (url.contains("stampreset:")) {

            // Not caught by the "stamp:" test above, since "stampreset:" does not contain
            // "stamp:".
            activity.resetStamp();

            return true;

            //メール
        } else if (url.contains("mailto:")) {
            // ACTION_SENDTO with the mailto URI opens a mail composer addressed from the link.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;

            //クーポン
        } else if (url.contains("coupon:")) {

            // "top-menu-coupon:" and "couponuse:" are matched earlier, so only other links
            // containing "coupon:" arrive here.
            activity.OnClickCoupon();

            return true;

            //設定画面へ
        } else if (url.contains("setting:")) {

            ((FrameLayout)activity.findViewById(R.id.layWebview)).setVisibility(View.INVISIBLE);
            ((FrameLayout)activity.findViewById(R.id.layMap)).setVisibility(View.INVISIBLE);
            ((FrameLayout)activity.findViewById(R.id.laySetting)).setVisibility(View.VISIBLE);

            // The setting frame is shown and the web and map frames hidden. The current page stays
            // loaded behind it.
            return true;

            //予約
        } else if (url.contains("reserve:")) {

            // With no local shop data, or an empty reserve URL, the link is still consumed and
            // nothing opens.
            ShopDto shop = activity.getLocalShopData();
            if (shop != null){

                if (shop.getReserveUrl().length() != 0) {
                    Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
                    intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
                    intent.putExtra("couponland_url", shop.getReserveUrl());
                    activity.startActivity(intent);
                }
            }
            return true;

            //ticket
        } else if (url.contains("complete:")) {

            activity.getTicket();

            return true;

            //stamp
        } else if (url.contains("stampauth:")) {

            // Every dialog here shares DIALOG_TAG. While any tagged dialog is attached, a new one
            // is dropped, so repeated taps cannot stack dialogs.
            StampAuthDialogFragment fragment = new StampAuthDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString("shopId", shopId);

            fragment.setArguments(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragmentDialog = fragmentManager.findFragmentByTag(DIALOG_TAG);
            if (fragmentDialog == null) {
                fragment.show(fragmentManager, DIALOG_TAG);
            }

            return true;

            //ticket
        } else if (url.contains("ticketlist:")) {

            activity.getTicketPage();

            return true;

        } else if (url.contains("ticketuse://")) {

            //ロード中表示はダイアログ表示のため消しておく
            if(loading.isShowing()){
                // The loading dialog is dismissed first so it does not stay over the confirmation
                // dialog.
                loading.dismiss();
            }

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            String ticketId = uri.getQueryParameter("tid");

            Bundle bundle = new Bundle();
            bundle.putString("shopId", shopId);
            bundle.putString("tid", ticketId);
            // "use" is sent to TicketUseCheckDialogFragment here, while the delete branch sends
            // "delete" to TicketUseDialogFragment.
            bundle.putString("ticket_status", "use");

            TicketUseCheckDialogFragment fragment = new TicketUseCheckDialogFragment();

            fragment.setArguments(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragmentDialog = fragmentManager.findFragmentByTag(DIALOG_TAG);
            if (fragmentDialog == null) {
                fragment.show(fragmentManager, DIALOG_TAG);
            }

            return true;

        } else if (url.contains("ticketdelete://")) {

            Uri  uri = Uri.parse(url);
            // パラメータの取得
            String ticketId = uri.getQueryParameter("tid");

            Bundle bundle = new Bundle();
            bundle.putString("shopId", shopId);
            bundle.putString("tid", ticketId);
            bundle.putString("ticket_status", "delete");

            TicketUseDialogFragment fragment = new TicketUseDialogFragment();

            fragment.setArguments(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragmentDialog = fragmentManager.findFragmentByTag(DIALOG_TAG);
            if (fragmentDialog == null) {
                fragment.show(fragmentManager, DIALOG_TAG);
            }

            return true;

        }  else if (url.contains("profile:")) {

            // Opens the same profile dialog that ProfileCheck shows, but every time, without
            // touching the prompt counter.
            AccountDialogFragment fragment = new AccountDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString("shopId", shopId);

            fragment.setArguments(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragmentDialog = fragmentManager.findFragmentByTag(DIALOG_TAG);
            if (fragmentDialog == null) {
                fragment.show(fragmentManager, DIALOG_TAG);
            }

            return true;


        } else if (url.contains("modelchange:")) {

            Intent intent = new Intent(view.getContext(), ModelChangeActivity.class);
            intent.putExtra("shopId", shopId);
            intent.putExtra("showType", "change");
            // Both the change and show links use request code 0 and differ only in the showType
            // extra.
            activity.startActivityForResult(intent, 0);

            return true;

        } else if (url.contains("myid:")) {

            Intent intent = new Intent(view.getContext(), ModelChangeActivity.class);
            intent.putExtra("shopId", shopId);
            intent.putExtra("showType", "show");
            activity.startActivityForResult(intent, 0);

            return true;


            //SNS
        } else if (url.contains("sns:")) {

            activity.OnClickSns();

            return true;
        } else if (url.contains("inquiryevent:")) {
            Uri uri = Uri.parse(url);
            // パラメータの取得
            String event_id = uri.getQueryParameter("eid");
            // A missing eid is passed to the activity as null.
            activity.OnClickInquiryEvent(event_id);
            return true;
        } else if (url.contains("push://")) {
            Uri uri = Uri.parse(url);

            String pushKey = uri.getQueryParameter("pk");

            // The pk parameter is the push key used to fetch the notification detail.
            activity.getPushDetail(pushKey);

            return true;
        }

        //ムービー画面にリダイレクトされるボタン
        else if(url.contains(String.format("http://sp.service.example/sp/movie?sid=%1$s", shopId))){

            //ボタン色切り替え
            activity.setButtonSelected();
            ((ImageButton)activity.findViewById(R.id.btnHeaderShare)).setVisibility(View.GONE);

            view.loadUrl(url);
            return true;

            //その他画面にリダイレクトされるボタン
        }else if(url.contains(String.format("http://sp.service.example/sp/setting?sid=%1$s", shopId))){

            // Matches the setting page for this shop and hands it to OnClickOther with the footer
            // tel button view instead of loading it.
            activity.OnClickOther(activity.findViewById(R.id.btnFooterTel));
            return true;

            //yaho動画対策
        }else if(url.contains("youtube.com")){
            Uri  uri = Uri.parse(url);
            // パラメータの取得
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The video id comes from the v parameter; a youtube.com link without one yields
            // "vnd.youtube:null". A missing app is ignored as in the movie-link branch.
            intent.setData(Uri.parse("vnd.youtube:" + uri.getQueryParameter("v")));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //動画アプリがない端末
            }

            return true;

            // ナビゲーション判定
        } else if(url.contains("navistart://")) {

            Uri uri = Uri.parse(url);
            String lat = uri.getQueryParameter("lat");
            String lng = uri.getQueryParameter("lng");
            String name = uri.getQueryParameter("name");

            // Coordinates and name stay as strings, and each is null if its parameter is absent.
            activity.OnClickNavi(lat, lng, name);

            return true;

        } else if (!url.contains("http://sp.service.example")) {
            // Any URL whose text does not contain the service host string opens in a separate
            // CasaWebViewActivity, keeping outside pages out of this WebView.
            Intent intent = new Intent(view.getContext(), CasaWebViewActivity.class);
            intent.putExtra(MyWebViewClient.PARAM_SHOP_ID, shopId);
            intent.putExtra("couponland_url",url);
            activity.startActivity(intent);

            return true;

            //上記以外
        } else {
            // Remaining service-host pages load in this same WebView.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * ページ読み込み開始
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The flag is cleared before any error callback for this load can set it, so an error from
        // an earlier page does not blank this title.
        super.onPageStarted(view, url, favicon);
        //エラーは読み込みごとに判定する
        bWebViewError = false;
        //ロード中掲載ダイアログ
        loading.show();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Only delegates to the base class.
        super.onLoadResource(view, url);
    }

    /**
     * ページ読み込み終了
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        // Runs after onReceivedError for a failed load, so bWebViewError already reflects the
        // current page.
        super.onPageFinished(view, url);

        //エラー画面でない場合のみ
        if(!bWebViewError){

            //タイトルを表示
            TextView title = (TextView)activity.findViewById(R.id.lblHeaderTitle);
            // The header shows the title reported by the loaded page.
            title.setText(view.getTitle());

            ImageButton btn = null;

            //HOME
            if(url.contains(String.format("http://sp.service.example/sp/top-menu?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(activity)))){

                // The top menu hides the header. The notice URL with sid and uid is tested before
                // the bare notice path, so the list selects the notice button while any other
                // notice page selects the inquiry button.
                btn = ((ImageButton)activity.findViewById(R.id.btnFooterHome));

                //ヘッダー
                activity.setGoneHeader();
                //NEWS
            }else if(url.contains(String.format("http://sp.service.example/sp/notice?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(activity)))){

                btn = ((ImageButton)activity.findViewById(R.id.btnFooterNotice));

                activity.setVisibleHeader();

                //DETAIL
            }else if(url.contains("http://sp.service.example/sp/notice")){
                btn = ((ImageButton)activity.findViewById(R.id.btnFooterInquiry));

                activity.setVisibleHeader();

                //SETTING
            }else if(url.contains(String.format("http://sp.service.example/sp/setting?sid=%1$s", shopId))){
                btn = ((ImageButton)activity.findViewById(R.id.btnFooterTel));

                activity.setVisibleHeader();

                //それ以外
            }else{
                activity.setVisibleHeader();
            }

            //nullでない場合のみ
            if(btn != null){

                // setButtonSelected runs first, then only the matched footer button is marked
                // selected. Pages with no match leave the footer untouched.
                activity.setButtonSelected();
                btn.setSelected(true);
            }

            //エラー画面
        }else{

            //タイトルをエラー画面時用に表示
            TextView title = (TextView)activity.findViewById(R.id.lblHeaderTitle);
            // On an error page the header title is cleared instead of showing the error page's
            // title.
            title.setText("");
        }

        //ロード中掲載ダイアログ
        if(loading.isShowing()){
            // The loading dialog is dismissed whether or not the load failed.
            loading.dismiss();
        }
    }

    /**
     * ページ遷移エラー
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        //接続確認チェック
        activity.checkConnected();

        //エラー発行時
        bWebViewError = true;
    }

    //**********************************************************************
    //プロフィールチェック
    //**********************************************************************
    private void ProfileCheck(View view){

        //保存したプロフィール情報を取得
        String name = SharedData.getName(view.getContext());
        String birthday = SharedData.getBirthDay(view.getContext());
        // With a complete name and birthday nothing happens. Otherwise the counter cycles: 0 shows
        // the dialog and becomes 1, 1 to 3 count up, and 4 resets to 0 without a dialog. The
        // prompt therefore appears on the first check and on every fifth check after it.
        int profile_count = SharedData.getProfileCount(view.getContext());

        //プロフィールが設定されていない場合 カウントプロフィール取得し、回数でダイアログ表示設定
        if(name.length() == 0 || birthday.length() == 0){

            //プロフィール取得
            if(profile_count == 0){

                //プロフィール確認画面
                AccountDialogFragment fragment = new AccountDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("shopId", shopId);

                fragment.setArguments(bundle);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment fragmentDialog = fragmentManager.findFragmentByTag(DIALOG_TAG);
                if(fragmentDialog == null){
                    fragment.show(fragmentManager, DIALOG_TAG);
                }

                // The count goes up even when the dialog was dropped because another tagged dialog
                // was already showing.
                SharedData.setProfileCount(view.getContext(), profile_count + 1);

                //カウントが4以上の場合 0にリセット
            } else if(profile_count >= 4){
                // The reset shows nothing; the next check finds 0 and shows the dialog.
                SharedData.setProfileCount(view.getContext(), 0);

                //上記以外 カウントのインクリメント
            } else {
                SharedData.setProfileCount(view.getContext(), profile_count + 1);
            }
        }
    }


}
