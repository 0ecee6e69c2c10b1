/*
 * Shows the info layout and makes two of its text views act as links: onCreate registers the
 * activity as their click listener, and onClick picks an address by view id and opens it through a
 * view intent.
 */
package matteo.xdccdownloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Info screen: tapping the developer or contributor line opens its page in a browser.
 */
public class InfoActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		findViewById(R.id.textInfoDev).setOnClickListener(this);
		findViewById(R.id.textInfoThanks1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String uriName = "";
		// Each of the two views registered in onCreate has its own case, which sets the address
		// that the intent below opens.
		switch(v.getId()){
			case R.id.textInfoDev:
				uriName = "https://profile.example/developer";
				break;

		    case R.id.textInfoThanks1:
		    	uriName = "https://profile.example/contributor";
		        break;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriName));
		startActivity(browserIntent);
	}
}
