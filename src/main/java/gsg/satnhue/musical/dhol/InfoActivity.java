package gsg.satnhue.musical.dhol;

import android.app.Activity;
import android.os.Bundle;

// the screen shown when the user leaves the drum screen with back
public class InfoActivity extends Activity {

	/**
	 * Only sets the layout; this screen keeps no state of its own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
