/*
 * Builds and shows an alert dialog whose body is a WebView loading the given URL, with a positive
 * button and an optional neutral button. The short overload calls the full one with -1 as the
 * second button, which leaves the neutral button out. A button with a DialogAction runs it on
 * click. A button with no action simply closes the dialog.
 */
package com.galmera.security2.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmera.util.DialogAction;

public class DialogHelper {

	public static final void showWebViewDialog(Context ctx,String url,int title,int button1){
		showWebViewDialog(ctx, url, title, button1, -1, null, null);
	}

	public static final void showWebViewDialog(
			Context ctx,
			String url,
			int title,
			int button1,
			int button2,
			final DialogAction action1,
			final DialogAction action2) {
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(ctx);
		dialog.setTitle(title);

		WebView web = new WebView(ctx);
		web.setBackgroundColor(Color.TRANSPARENT);
		// Any load failure loads the bundled help asset in place of the failing page, so the
		// dialog never stays on an error page.
		web.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// fall back to the bundled help page
				view.loadUrl("file:///android_asset/help.html");
			}
		});
		web.loadUrl(url);

		dialog.setView(web);
		// The positive button is always added; a null listener leaves only the dialog's default
		// close-on-click.
		if(action1 == null){
			dialog.setPositiveButton(button1, null);
		}else{
			dialog.setPositiveButton(button1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					action1.doAction();
				}
			});
		}
		// -1 is the sentinel meaning "no second button", so a valid resource id must be passed to
		// get one.
		if(button2 != -1){
			if(action2 == null){
				dialog.setNeutralButton(button2, null);
			}else{
				dialog.setNeutralButton(button2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action2.doAction();
					}
				});
			}
		}
		dialog.show();
	}
}
