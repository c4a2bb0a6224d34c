package us.belritia.cm.applock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

import us.belritia.cmapplock.R;

public class FragmentMyApplication extends SherlockFragment {
	private Button buttonGetIt, buttonGetItCalc;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_my_application, null);

		this.buttonGetIt = (Button) v.findViewById(R.id.btnGetIt);
		this.buttonGetIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uri uri = Uri
						.parse("market://details?id=com.example.gallery");

				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// Starting through the host activity rather than the fragment means any result
					// for request code 101 goes to the activity's onActivityResult, not to this
					// fragment's.
					getActivity().startActivityForResult(intent, 101);
				} catch (final ActivityNotFoundException ex) {
					// No store app installed; nothing to open.
				}
			}
		});

		// Works like the first button and differs only in the listing it opens.
		this.buttonGetItCalc = (Button) v.findViewById(R.id.btnGetItCalc);
		this.buttonGetItCalc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uri uri = Uri
						.parse("market://details?id=com.example.calculator");

				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					getActivity().startActivityForResult(intent, 101);
				} catch (final ActivityNotFoundException ex) {
					// No store app installed; nothing to open.
				}
			}
		});

		return v;
	}
}
