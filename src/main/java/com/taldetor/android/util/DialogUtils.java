/*
 * Builds and shows the app's alert dialogs: a promo category picker, two update prompts, a
 * forced-update prompt, two fan prompts and an exit menu. Most button handlers play a click sound,
 * then build a link from SinContext.appsUrl. The link carries app_short_name and app_type from
 * string resources, app_package from the package name, a promoQuery and often a percent-encoded
 * referrer, and goes to NetUtils.openUrl. Some handlers also start a tracking request, remote
 * message or analytics event whose result is ignored. The class keeps no state of its own, and
 * each dialog is created fresh on every call.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.BaseActivity;
import com.taldetor.android.FlowObserver;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.net.RequestObserver;

import java.net.URLEncoder;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtils {

	/**
	 * json must hold a "categories" array whose objects each have categoryName, category and
	 * marketQuery. Names and categories are copied into parallel arrays, so the row index passed
	 * to onClick selects both. For example, two categories give two rows, and tapping row 1 uses
	 * categories[1] in the campaign and element 1's marketQuery. A null json, or any exception
	 * while reading the array or building the dialog, opens the default market link instead.
	 */
	public static void showPromoMoreDialog(final Context context, final JSONObject json) {
		try {			
			if (json != null) {
				final JSONArray categoriesArray = json.getJSONArray("categories");				
				final String[] categoryNames = new String[categoriesArray.length()];		
				final String[] categories = new String[categoriesArray.length()];
			
				for (int i = 0; i < categoriesArray.length(); i++) {
					categoryNames[i] = categoriesArray.getJSONObject(i).getString("categoryName");
					categories[i] = categoriesArray.getJSONObject(i).getString("category");
				}
					
				AlertDialog.Builder alert = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(
						context.getString(ResManager.getResStringId(context, "category")))
				.setItems(categoryNames, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The sound plays only when the context is a BaseActivity; any
								// other context gets the link without a click sound.
								if (context instanceof BaseActivity)
									((BaseActivity) context).soundClickPositive();
								try {
									
									String query = categoriesArray.getJSONObject(which).getString("marketQuery");
									
									// An empty marketQuery falls back to the fixed query
									// "PlayGameSite", so promoQuery is never left blank.
									if (query == null || query.length() == 0) {
										query = "PlayGameSite";
									}
																		
									final String appType = context.getString(ResManager.getResStringId(context, "app_type"));
									final String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
									
									String url =SinContext.appsUrl + "?app_short_name=" + appShortName 
											+ "&app_type=" + appType 
											+ "&app_package=" + context.getPackageName();
									
									url +="&promoQuery=" + query;								
									// The referrer value is percent-encoded so its = and & stay
									// inside the single referrer parameter. With appType game,
									// appShortName chess and category puzzle, this appends
									// referrer=from%3Dgame_chess%26campaign%3Dcatalog_puzzle.
									url +="&referrer=from%3D" + appType + "_" + appShortName +
											"%26campaign%3Dcatalog_" + categories[which];
									
									
									L.d("showMoreGamesDialog() open URL - ", url);
									NetUtils.openUrl(context, url);
									
									// The remote message gets the URL-encoded query, while the
									// link above carries the query as it was read.
									Utils.sendRemoteMessageAsync(context, URLEncoder.encode(query));
									
									GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
									// The event label is "more_games_" plus the query, with value
									// 1, and dispatch sends the queued events right away instead
									// of waiting for the next batch.
									tracker.trackEvent("clicks", "promo", "more_games_" + query, 1);
									tracker.dispatch();
								} catch (JSONException e) {
									e.printStackTrace();
									L.e("showMoreGamesDialog() failed opening dialog", e);
								}
							}
						}).setNeutralButton(context.getString(ResManager.getResStringId(context, "btn_close")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (context instanceof BaseActivity)
											((BaseActivity) context).soundClickNegative();
										dialog.cancel();
									}
								});
			
				final Dialog alertDialog = alert.create();
				alertDialog.show();
			} else {
				L.w(L.LOGTAG, "showMoreGamesDialog() json is null opening default query");
				openDefaultMarket(context);
			}			
		} catch (Exception e) {
			// This catch also covers a JSONException from reading categories, such as a missing
			// categoryName, so the user still gets the general market link.
			L.e(L.LOGTAG, "showMoreGamesDialog() invalid JSON object.. ", e);
			openDefaultMarket(context);
		}
	}
	
	/**
	 * Builds the same base link as the dialogs, using SinContext's general market query and no
	 * referrer parameter.
	 */
	private static void openDefaultMarket(final Context context) {			
		
		String url =SinContext.appsUrl + "?app_short_name=" + context.getString(ResManager.getResStringId(context, "app_name_short")) 
			+ "&app_type=" + context.getString(ResManager.getResStringId(context, "app_type")) 
			+ "&app_package=" + context.getPackageName();
							
		url +="&promoQuery=" + SinContext.getContext().getMarketQuery();
					
		
		NetUtils.openUrl(context, url);
	}

	/**
	 * The update link's promoQuery is the app's own package name. The tracking URL is built once
	 * before the dialog so the click handler can capture it as a final value. The cancel button
	 * only closes the dialog and notifies no one.
	 */
	public static void showUpdateAvailableDialog(final Context context) {
		final String appType = context.getString(ResManager.getResStringId(context, "app_type"));
		final String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
		final String referrerClickUrl = "http://tracker.example/promo/referrer.php?from=" + appType + "_"
				+ appShortName
				+ "&campaign=update&action=1&to="
				+ appType + "_" + appShortName;

		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(ResManager.getResDrawableId(context, "icon")).setTitle(
						context.getString(ResManager.getResStringId(context, "app_name"))).setMessage(
						context.getString(ResManager.getResStringId(context, "lbl_update_available"))).setPositiveButton(
						context.getString(ResManager.getResStringId(context, "btn_update")), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SinContext.getContext().getSoundMethods().soundClickPositive();							
								String url =SinContext.appsUrl + "?app_short_name=" + appShortName + "&app_type=" + appType + "&app_package="
										+ context.getPackageName();
								
								url +="&promoQuery=" + context.getPackageName();
							
								// This referrer's from value starts with an underscore, giving for
								// example from%3D_game_chess, followed by to, action and campaign
								// values.
								url +="&referrer=from%3D_" + appType + "_" + appShortName +
										"%26to%3D" + appType + "_" + appShortName + 
										"%26action%3D1%26campaign%3Dupdate";
															
								NetUtils.openUrl(context, url);
								
								// Fire-and-forget referrer tracking request
								NetUtils.getToJsonAsync(referrerClickUrl, new RequestObserver() {
		
									public void onSuccess(JSONObject json) {
									}
		
									public void onError(JSONObject json, Exception e) {
									}
								});
							}
						}).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
		final Dialog alertDialog = builder.create();
		alertDialog.show();
	}
	
/**
 * Shows the same prompt as the one-argument version. Here every way of closing it calls
 * observer.onContinue(null) exactly once: the update button, the cancel button, or back and
 * outside-touch cancelling. This lets the caller's flow resume on any path.
 */
public static void showUpdateAvailableDialog(final Context context, final FlowObserver observer) {
	final String appType = context.getString(ResManager.getResStringId(context, "app_type"));
	final String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
	final String referrerClickUrl = "http://tracker.example/promo/referrer.php?from=" + appType + "_"
			+ appShortName
			+ "&campaign=update&action=1&to="
			+ appType + "_" + appShortName;

	
	AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setIcon(ResManager.getResDrawableId(context, "icon")).setTitle(
					context.getString(ResManager.getResStringId(context, "app_name"))).setMessage(
					context.getString(ResManager.getResStringId(context, "lbl_update_available"))).setPositiveButton(
					context.getString(ResManager.getResStringId(context, "btn_update")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SinContext.getContext().getSoundMethods().soundClickPositive();							
							String url =SinContext.appsUrl + "?app_short_name=" + appShortName + "&app_type=" + appType + "&app_package="
									+ context.getPackageName();
							
							url +="&promoQuery=" + context.getPackageName();
						
							url +="&referrer=from%3D_" + appType + "_" + appShortName +
									"%26to%3D" + appType + "_" + appShortName + 
									"%26action%3D1%26campaign%3Dupdate";
														
							NetUtils.openUrl(context, url);
							
							// Fire-and-forget referrer tracking request
							NetUtils.getToJsonAsync(referrerClickUrl, new RequestObserver() {
	
								public void onSuccess(JSONObject json) {
								}
	
								public void onError(JSONObject json, Exception e) {
								}
							});
							
							// onContinue runs right after the link is opened and the tracking
							// request is started, without waiting for either one to finish.
							observer.onContinue(null);
						}
					}).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// dismiss is used here rather than cancel, because cancel would also
							// fire the OnCancelListener below and call onContinue a second time.
							dialog.dismiss();
							observer.onContinue(null);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						// This covers closing without a button, such as the back key, which fires
						// the cancel listener rather than either button listener.
						public void onCancel(DialogInterface dialog) {
							observer.onContinue(null);
						}
					});
	final Dialog alertDialog = builder.create();
	alertDialog.show();
}
	
	/**
	 * setCancelable(false) means back cannot close the dialog, so the OK button is the only way
	 * out. OK sends a tracking request, opens the update link with the given marketQuery and then
	 * calls observer.update(null, null). The observer is notified only through that button.
	 */
	public static void showMustUpdateDialog(final Activity activity, final String marketQuery, final String message,  final Observer observer) {
		AlertDialog dbox = new AlertDialog.Builder(activity)
				.setIcon(ResManager.getResDrawableId(activity, "icon"))
				.setTitle(ResManager.getResStringId(activity, "app_name"))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final String appType = activity.getString(ResManager.getResStringId(activity, "app_type"));
						final String appShortName = activity.getString(ResManager.getResStringId(activity, "app_name_short"));
						
						// referrerURI is used twice: as the raw query string of the tracking URL,
						// and URL-encoded as the referrer parameter of the store link. For
						// example, from=game_chess&campaign=updateMust&action=1 becomes
						// from%3Dgame_chess%26campaign%3DupdateMust%26action%3D1.
						final String referrerURI = "from=" + appType + "_" + appShortName + 
								"&campaign=updateMust&action=1"; 
						
						final String adturnsUrl = "http://tracker.example/promo/referrer.php?" + referrerURI;
						
						// Fire-and-forget referrer tracking request
						NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {
							
							public void onSuccess(JSONObject json) {
							}
							
							public void onError(JSONObject json, Exception e) {
							}
						});
						
						String url =SinContext.appsUrl + "?app_short_name=" + appShortName 
							+ "&app_type=" + appType 
							+ "&app_package=" + activity.getPackageName();
						
						url +="&promoQuery=" + marketQuery;
						url +="&referrer=" + URLEncoder.encode(referrerURI);
						
						L.d("showMustUpdateDialog() open URL - ", url);
						NetUtils.openUrl(activity, url);
						observer.update(null, null);
					}
				})
				.setCancelable(false)
				.create();

		dbox.show();
	}
	
	/**
	 * The dialog does not use the handler itself; it only passes it on to Utils.addFan.
	 */
	public static void showBecomeAFanDialog(final Context context, final Handler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(
						ResManager.getResDrawableId(context, "ic_menu_favorite_on")).setTitle(
						ResManager.getResStringId(context, "btn_become_a_fan")).setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								L.d("Become a Fan clicked");
								// Utils.addUser and then Utils.addFan run only when a network is
								// available; without one, the user gets a short toast and the
								// negative click sound.
								if (NetUtils.isNetworkAvailable(context)) {
									Utils.addUser(context);
									Utils.addFan(context, handler);
									SinContext.getContext().getSoundMethods().soundClickPositive();
								} else {
									Utils.showToastShort(context, ResManager.getResStringId(context, "msg_no_network_description"));
									SinContext.getContext().getSoundMethods().soundClickNegative();
								}
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {						
						SinContext.getContext().getSoundMethods().soundClickNegative();
						dialog.dismiss();
					}
				});				
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public static void showYouAFanDialog(final Context context, final Handler handler) {				
		// The shown count is one more than SinPreferenceManager.fanUsers, so a stored 41 displays
		// "42 Fans.".
		String message = (SinPreferenceManager.fanUsers + 1) + " Fans.";	
		AlertDialog.Builder builder = new AlertDialog.Builder(context).
			setIcon(ResManager.getResDrawableId(context,"ic_menu_favorite_on")).
			setMessage(message).
			setTitle(ResManager.getResStringId(context,"lbl_fans")).
			setPositiveButton(ResManager.getResStringId(context,"btn_close") , 
					new DialogInterface.OnClickListener() {
						// The close button only logs and plays a sound; the dialog closes through
						// the builder's default button handling.
						public void onClick(DialogInterface dialog,	int whichButton) {
							L.d("You are a Fan");
							SinContext.getContext().getSoundMethods().soundClickPositive();
						}
					});				
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * The rows come from the "dialog_exit" array resource. The negative button, labelled from
	 * "lbl_quit", finishes the Activity. The positive button, labelled cancel, only closes the
	 * dialog, which is why the parameter has to be an Activity rather than a plain Context.
	 */
	public static void showExitDialog(final Activity context, final Handler handler) {
		SinContext.getContext().getAppId();
		SinContext.getContext().getAppType();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
								.setIcon(ResManager.getResDrawableId(context, "icon"))
								.setTitle(ResManager.getResStringId(context, "app_name"))
								.setItems(ResManager.getResArrayId(context, "dialog_exit"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SinContext.getContext().getSoundMethods().soundMenuClick();											
										// which is the row index in the "dialog_exit" string
										// array, so the cases must follow that array's order. Any
										// row past the second does nothing beyond the click sound.
										// Row 0 queries the app's own category, and row 1 uses the
										// general market query.
										switch (which) {
										case 0:
											L.d("exit dialog open first option clicked");
											final String appType = context.getString(ResManager.getResStringId(context, "app_type"));
											final String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
											
											String url =SinContext.appsUrl + "?app_short_name=" + appShortName 
												+ "&app_type=" + appType 
												+ "&app_package=" + context.getPackageName();
											
											// The promo query is looked up per category, keyed by
											// this app's appType.
											url +="&promoQuery=" + SinContext.getContext().getMarketQueryForCategory(appType);									
											// The campaign ends with the row index, so this row
											// produces campaign%3Dexit_0.
											url +="&referrer=from%3D_" + appType + "_" + appShortName +
													"%26campaign%3Dexit_" + which;
																
											NetUtils.openUrl(context, url);
											
											Utils.sendRemoteMessageAsync(context, "exit_more_" + appType);
											SinContext.trackEvent("promo", "exit_more_" + appType, "exit_more_" + appType);
											break;
										case 1:
											L.d("exit dialog open other games");
											final String appType2 = context.getString(ResManager.getResStringId(context, "app_type"));
											final String appShortName2 = context.getString(ResManager.getResStringId(context, "app_name_short"));
											
											String url2 =SinContext.appsUrl + "?app_short_name=" + appShortName2 
												+ "&app_type=" + appType2 
												+ "&app_package=" + context.getPackageName();
											
											// This row uses the general market query instead of a
											// per-category one, and its campaign ends in exit_1.
											url2 +="&promoQuery=" + SinContext.getContext().getMarketQuery();									
											url2 +="&referrer=from%3D_" + appType2 + "_" + appShortName2 +
													"%26campaign%3Dexit_" + which;
																
											NetUtils.openUrl(context, url2);
											
											Utils.sendRemoteMessageAsync(context, "exit_more");
											// The event action here is the plain "exit_more",
											// while the label appends appType2.
											SinContext.trackEvent("promo", "exit_more", "exit_more"+ appType2);											
											
											break;
										}
										
									}
								})
								.setNegativeButton(context.getString(ResManager.getResStringId(context, "lbl_quit")),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int whichButton) {									
										SinContext.getContext().getSoundMethods().soundClickNegative();
										// finish closes the hosting Activity itself, not just the
										// dialog.
										context.finish();
									}
								})
								.setPositiveButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// cancel closes the dialog and leaves the Activity
										// running.
										SinContext.getContext().getSoundMethods().soundClickPositive();
										dialog.cancel();
									}
								});
		final Dialog alertDialog = builder.create();
		alertDialog.show();
	}

}
