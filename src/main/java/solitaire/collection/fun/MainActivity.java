/*
 * Runs the Cordova web app and, on each launch, may queue up to two delayed dialogs: a rating
 * prompt and a donation prompt. Two date windows built in onCreate pick which rating prompt can
 * appear. The device country picks its language. Each prompt is gated by a boolean in its own
 * preference file, which only a button press clears. The dialogs are built at once but shown
 * through the shared handler after a long delay, and onDestroy cancels any that are still pending.
 * After the prompts are queued, onCreate hands control to Cordova by loading the start page.
 */
package solitaire.collection.fun;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;

/**
 * Extends CordovaActivity, so the WebView setup and the launchUrl field come from the parent, and
 * onCreate must call super before using them.
 */
public class MainActivity extends CordovaActivity {
    SharedPreferences prefs = null;
    SharedPreferences donationPrefs = null;
    /**
     * Bounds of the two rating windows, filled by parsing in onCreate; the earlier window ends at
     * the same instant the later one starts.
     */
    Date earlierWindowStart;
    Date earlierWindowEnd;
    Date strDate1;
    Date strDatetwo1;
    Date laterWindowStart;
    Date laterWindowEnd;
    // Every prompt is posted here, so that onDestroy can drop the ones still pending.
    Handler handler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
    // Only its country code is read, to choose the prompt language.
    Locale locale;
        super.onCreate(savedInstanceState);
        // From API 24 the configuration holds a locale list, and its first entry is the user's top
        // choice; older releases expose a single locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
                    // The pattern is day first, so the second number in each string below is the
                    // month; SimpleDateFormat also accepts one-digit fields here, and it uses the
                    // default time zone, so each date means local midnight.
                    SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy");
                    try {
                    earlierWindowStart=dateFormat.parse("1/2/2020");
                    earlierWindowEnd=dateFormat.parse("30/12/2020");
                    laterWindowStart=dateFormat.parse("30/12/2020");
                    laterWindowEnd=dateFormat.parse("15/8/3019");
                    } catch (ParseException e) {
                     e.printStackTrace();
                    }
        // The rating flag "firstrun" lives here; both rating branches read it and every rating
        // button clears it.
        prefs=getSharedPreferences("com.github.shadowsocksrpro", Context.MODE_PRIVATE);
   // The comparisons are strict, so the exact start and end instants fall outside the window, and
   // a launch can't satisfy both this test and the earlier-window test below.
   if ((new Date().after(laterWindowStart) && new Date().before(laterWindowEnd)) && prefs.getBoolean("firstrun", true)) {
  //a new alert
   AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Dear friend")
                                .setMessage("Hi, I will always fight for everyone. If you like " +
                                        "Solitaire Collection, please give Solitaire Collection 5 " +
                                        "stars on Google Play.\n" +
                                        "\n" +
                                        "I will so appreciate of that and keep going to provide best " +
                                        "service. Thanks a lot. Loves you all.^_^")
                                .setNegativeButton("REJECT HELP Solitaire Collection.", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int
                                                    i) {
                                            // Declining clears the flag too, so the rating prompt
                                            // is queued only until the user presses either button
                                            // once.
                                            prefs.edit().putBoolean("firstrun", false).commit();
                                            }
                                        })
                                .setPositiveButton("I WOULD HELP Solitaire Collection.", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              // getPackageName returns this app's own id, so the
                                              // link opens the store page for this app.
                                              String url = "market://details?id="
                                                      + getPackageName();
                                              // The flag is written before the store is launched,
                                              // so the prompt stays cleared even if no store app
                                              // can open the link.
                                              prefs.edit().putBoolean("firstrun", false).commit();
                                              Intent intent = new Intent(Intent.ACTION_VIEW);
                                              intent.setData(Uri.parse(url));
                                              // Without an app store nothing handles the market link.
                                              try {
                                              startActivity(intent);
                                              } catch (ActivityNotFoundException e) {
                                               e.printStackTrace();
                                              }
                                           }
                                        });
                    // The dialog is created now, while the activity is live, and only shown when
                    // the delayed task runs.
                    AlertDialog alert = builder.create();
                    // 30 * 60000 ms is 1,800,000 ms, or 30 minutes; the dialog appears only if the
                    // activity lasts that long, because onDestroy removes the task first.
                    handler.postDelayed(new Runnable()
                     { public void run()
                       {
                        alert.show();
                       } }, 30*60000);
   }
        // Same test as the later window but against the earlier bounds; the same "firstrun" flag
        // gates both, so answering one rating prompt suppresses both.
        if ((new Date().after(earlierWindowStart) && new Date().before(earlierWindowEnd)) && prefs.getBoolean("firstrun", true)) {
           Log.d("TAG","第一次");
            // Devices whose locale country is HK, TW or CN get the localized rating prompt; a
            // locale with an empty country, or any other code, takes the English branch.
            if((locale.getCountry().equals("HK"))||(locale.getCountry().equals("TW"))||(locale.getCountry().equals("CN"))) {
                Log.d("TAG", "三国");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("亲爱的朋友")
                                .setMessage("请五星好评解锁高级功能.")
                                .setNegativeButton("取消", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int
                                                    i) {
                                            // Flag handling matches the English prompt: either
                                            // button clears it for good.
                                            prefs.edit().putBoolean("firstrun", false).commit();
                                            }
                                        })
                                .setPositiveButton("五星好评解锁", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              // Here the flag is saved before the store link is
                                              // built, while the later-window prompt builds the
                                              // link first; the stored result is the same.
                                              prefs.edit().putBoolean("firstrun", false).commit();
                                              String url = "market://details?id="
                                                      + getPackageName();
                                              Intent intent = new Intent(Intent.ACTION_VIEW);
                                              intent.setData(Uri.parse(url));
                                              // Without an app store nothing handles the market link.
                                              try {
                                              startActivity(intent);
                                              } catch (ActivityNotFoundException e) {
                                               e.printStackTrace();
                                              }
                                           }
                                        });
                    AlertDialog alert = builder.create();
                    // Same 30-minute delay as the other rating prompts, so at most one rating
                    // dialog is ever queued per launch.
                    handler.postDelayed(new Runnable()
                     { public void run()
                        {
                           alert.show();
                       } }, 30 * 60000);
                    } else {
                        // Uses the same English text and buttons as the later-window prompt, so
                        // non-matching countries see identical wording in either window.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Dear friend")
                                .setMessage("Hi, I will always fight for everyone. If you like " +
                                        "Solitaire Collection, please give Solitaire Collection 5 " +
                                        "stars on Google Play.\n" +
                                        "\n" +
                                        "I will so appreciate of that and keep going to provide best " +
                                        "service. Thanks a lot. Loves you all.^_^")
                                .setNegativeButton("REJECT HELP Solitaire Collection.", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int
                                                    i) {
                                            prefs.edit().putBoolean("firstrun", false).commit();
                                            }
                                        })
                                .setPositiveButton("I WOULD HELP Solitaire Collection.", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              prefs.edit().putBoolean("firstrun", false).commit();
                                              String url = "market://details?id="
                                                      + getPackageName();
                                              Intent intent = new Intent(Intent.ACTION_VIEW);
                                              intent.setData(Uri.parse(url));
                                              // Without an app store nothing handles the market link.
                                              try {
                                              startActivity(intent);
                                              } catch (ActivityNotFoundException e) {
                                               e.printStackTrace();
                                              }
                                           }
                                        });
                    AlertDialog alert = builder.create();
                    handler.postDelayed(new Runnable()
                     { public void run()
                       {
                          alert.show();
                       } }, 30*60000);
                      }
        }
         // The donation flag uses a separate preference file and key, so its state is independent
         // of the rating flag.
         donationPrefs=getSharedPreferences("com.github666.shadowsocksrpro", Context.MODE_PRIVATE);
        // No date window applies here: the donation prompt is queued on every launch until its
        // flag is cleared.
        if ( donationPrefs.getBoolean("firstrun6", true)) {
            Log.d("TAG","第一次");
            // Only CN selects the localized donation text, unlike the rating prompt, which also
            // matches HK and TW.
            if(locale.getCountry().equals("CN")) {
                Log.d("TAG", "三国");
                           AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("喜歡'Solitaire Collection'嗎？考慮捐款吧！")
                                .setMessage("'Solitaire Collection'團隊問候您。 我們希望您喜歡使用'Solitaire Collection'！\n\n" +
                                        "'Solitaire Collection'是榮譽程式，這代表我們相互信任對方：\n"  +
                                        "\n"   +
                                        "您支付可以負擔的費用給'Solitaire Collection'。我們讓您選擇價格。")
                                .setNegativeButton("取消", new
                                        DialogInterface.OnClickListener() {
                                            // Cancel leaves "firstrun6" set, so the donation
                                            // prompt is queued again on the next launch.
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int
                                                    i) {
                                            }
                                        })
                                .setPositiveButton("付款", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                        // Only the pay button clears the donation flag.
                                        donationPrefs.edit().putBoolean("firstrun6", false).commit();
                                        // An ACTION_VIEW intent with a web address is normally
                                        // handled by the browser, which opens the payment page.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://QR.ALIPAY.COM/PAYMENT_CODE_PLACEHOLDER"));
                                        startActivity(intent);
                                            }
                                        });
                    AlertDialog alert = builder.create();
                    // 3,500,000 ms is about 58 minutes 20 seconds, later than the 30-minute rating
                    // delay, so when both are pending the rating dialog shows first.
                    handler.postDelayed(new Runnable()
                     { public void run()
                       {
                          alert.show();
                       } }, 3500000L);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Love Solitaire Collection? Consider donating!")
                                .setMessage("Hi from the Solitaire Collection team. " +
                                        "We hope you enjoy using Solitaire Collection!\n" +
                                        "\n" +
                                        "Solitaire Collection is honor-ware, which means that " +
                                        "we trust each other to be nice:\n" +
                                        "\n" +
                                        "You pay what you can afford for Solitaire Collection. " +
                                        "We let you choose the price.")
                                .setNegativeButton("Cancel", new
                                        DialogInterface.OnClickListener() {
                                            // As in the localized branch, dismissing does nothing,
                                            // and the prompt keeps returning on later launches.
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int
				  			        i) {
				  			  }
                                        })
				  	          .setPositiveButton("Pay", new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              // Saved before the browser starts, so the flag is
                                              // cleared even if the user never completes the
                                              // payment.
                                              donationPrefs.edit().putBoolean("firstrun6", false).commit();
											  Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BUTTON_ID_PLACEHOLDER"));
                                        startActivity(intent);
                                            }
                                        });
                    // Shares the handler with the rating dialog, so the single call in onDestroy
                    // cancels both.
                    AlertDialog alert = builder.create();
                    handler.postDelayed(new Runnable()
                     { public void run()
                       {
                          alert.show();
                       } }, 3500000L);
                    }
        }
        // Extras are null when the launching intent carries none, hence the null test before
        // reading the key.
        Bundle b = getIntent().getExtras();
        // When a caller asks Cordova to start in the background, the task is sent behind other
        // apps, but the page still loads below.
        if(b != null && b.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
                // launchUrl is inherited from CordovaActivity; loading it runs last, after the
                // delayed prompts are already queued.
                loadUrl(launchUrl);
    }

    /** Drops the prompts still pending, so none is shown on this dead window or keeps it alive. */
    @Override
    public void onDestroy() {
        // Passing null removes every callback and message posted to this handler, covering both
        // pending dialogs; this is done before super so no dialog is shown on a window that is
        // being torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
