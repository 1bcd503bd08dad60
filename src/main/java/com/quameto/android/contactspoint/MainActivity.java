/*
 * Runs a contact download in which the user types a code and a PIN, the activity makes sure
 * contacts permission is granted, and the pair goes to a bound background service that reports
 * each phase back through a listener. The inner connection class owns the binding and keeps the
 * last code and PIN, so a sync asked for before the service connects is replayed once it does. The
 * listener swaps in one fragment per phase (downloading, saving, success, error), adding each to
 * the back stack, and unbinds when the service reports it has finished. Binding and the broadcast
 * receiver are tied to onStart and onStop.
 */
package com.quameto.android.contactspoint;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.apprater.AppRater;
import com.quameto.android.contactspoint.fragment.CodePinFragment;
import com.quameto.android.contactspoint.fragment.DownloadingFragment;
import com.quameto.android.contactspoint.fragment.ErrorFragment;
import com.quameto.android.contactspoint.fragment.MyFragment;
import com.quameto.android.contactspoint.fragment.SavingFragment;
import com.quameto.android.contactspoint.fragment.SuccessFragment;
import com.quameto.android.contactspoint.util.BlackBerry;
import com.quameto.android.contactspoint.util.Keyboard;
import com.quameto.android.contactspoint.util.LogUtils;
import com.quameto.android.icm.ICMService;
import com.quameto.android.icm.ICMServiceAdapter;
import com.quameto.android.icm.ICMServiceState;
import com.quameto.android.icm.utils.Installation;
import com.quameto.android.icm.utils.TrackerUtils;

public class MainActivity extends FragmentActivity
{
	private static final String		TAG						= LogUtils.makeLogTag ( MainActivity.class );
	/**
	 * Back stack name of the first entry. onBackPressed pops back to it with flags 0, which keeps
	 * the code/PIN screen and removes every entry added after it.
	 */
	private static final String 	TAG_START_FRAGMENT		= "START_FRAGMENT";
	/**
	 * Request codes tell apart the system permission prompt and the return from the app's Settings
	 * page.
	 */
	private static final int		PERMISSIONS_REQUEST_CONTACTS	= 1002;
	private static final int		REQUEST_PERMISSION_SETTING	= 1003;
	
	private MaterialDialog			mWaitDialog;
	private ErrorFragment			mErrorFragment;
	private DownloadingFragment		mDownloadingFragment;
	private SavingFragment			mSavingFragment;
	private SuccessFragment			mSuccessFragment;
	private CodePinFragment			mCodePinFragment;
	private View					mFragmentContainer;
    /**
     * Built on the first denial and reused for every later denial.
     */
    private MaterialDialog accessDenied;


	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		setContentView ( R.layout.activity_main );
		this.serviceConnection = new IcmServiceConnection ();

		// Fragments are created once per activity instance and reused, so the isVisible checks
		// below refer to these same objects. After recreation the screen the container shows is
		// the restored one, and it takes the place of its new copy.
		mCodePinFragment = new CodePinFragment ();
		mDownloadingFragment = new DownloadingFragment ();
		mSavingFragment = new SavingFragment ();
		mSuccessFragment = new SuccessFragment ();
		mErrorFragment = new ErrorFragment ();
		Fragment shown = getSupportFragmentManager ( ).findFragmentById ( R.id.fragment_container );
		if ( shown instanceof DownloadingFragment ) mDownloadingFragment = (DownloadingFragment) shown;
		if ( shown instanceof SavingFragment ) mSavingFragment = (SavingFragment) shown;
		if ( shown instanceof SuccessFragment ) mSuccessFragment = (SuccessFragment) shown;
		if ( shown instanceof ErrorFragment ) mErrorFragment = (ErrorFragment) shown;

		mFragmentContainer = findViewById ( R.id.fragment_container );
	}


	@Override
	protected void onStart ( )
	{
		super.onStart ( );
		// Binding here and unbinding in onStop pair up, and bindService returns early when the
		// service is already bound.
		this.serviceConnection.bindService ();
		registerNullReceiver ();
		
		Log.i("getBackStackEntryCount", ""+getSupportFragmentManager().getBackStackEntryCount());
		Log.i("mCodePinFragment", ""+this.mCodePinFragment);		
		Log.i("isAdded()", ""+this.mCodePinFragment.isAdded());
		
		// The code/PIN screen is added only to an empty back stack, as the named start entry. A
		// back stack restored with the activity is not empty, so the start screen is not added a
		// second time.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0){
			if ( this.mCodePinFragment == null || this.mCodePinFragment.isAdded() == false ) {				
				this.getSupportFragmentManager ( )
				.beginTransaction( )
					.add ( R.id.fragment_container, this.mCodePinFragment )
					.addToBackStack( TAG_START_FRAGMENT )
				.commit ( );
				
				// Runs the commit now, so the fragment is attached and counted in the back stack
				// before onStart returns.
				getSupportFragmentManager().executePendingTransactions();
			}
		}
		Log.i("getBackStackEntryCount", "2: "+getSupportFragmentManager().getBackStackEntryCount());
	}


	@Override
	protected void onStop ( )
	{
		this.serviceConnection.unbindService ();
		unregisterNullReceiver ();
		super.onStop ( );
	}


	@Override
	protected void onResume ( )
	{
		super.onResume ( );

		mFragmentContainer.requestFocus();
	}


	protected void registerNullReceiver ( )
	{
		// The same action is handed to the service in startSync, so the service's broadcasts with
		// it reach this receiver while the activity is started.
		IntentFilter filter = new IntentFilter ( MainActivity.NOTIFY_INTENT_ACTION );
		filter.setPriority ( 0 );
		registerReceiver ( sNullReceiver, filter );
	}


	protected void unregisterNullReceiver ( )
	{
		// unregisterReceiver throws when the receiver is not registered, and any exception here is
		// ignored so onStop always goes on to super.onStop.
		try
		{
			unregisterReceiver ( sNullReceiver );
		}
		catch ( Exception e ) { }
	}


	public void onSuccessSmartphoneClick ( View view )
	{
		// On a BlackBerry the button does nothing. Otherwise it opens the system contacts list and
		// closes this activity.
		if ( BlackBerry.isBlackBerry ( ) )
			return;
		
		Intent intent = new Intent ( Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI );
		this.startActivity ( intent );
		finish ( );
	}


	public void onHelpClick ( View view )
	{
		Intent intent = new Intent ( this, HelpActivity.class );
		this.startActivity ( intent );
	}


	public void onDownloadButtonClick ( View view)
	{
		EditText codeInput = (EditText) this.findViewById ( R.id.input_code );
		EditText pinInput = (EditText) this.findViewById ( R.id.input_pin );
		// Inputs are trimmed, so a code of "  " counts as empty and focus moves to the code field
		// without starting anything.
		String code = codeInput.getText().toString().trim();
		String pin = pinInput.getText().toString().trim();
		
		Keyboard.hideSoftKeyboard(this);
		
		if ( code.equals("") ) {
			codeInput.requestFocus();
			return;
		} else if ( pin.equals("") ) {
			pinInput.requestFocus();
			return;
		}

		// The button stays disabled from here on. Only the denied-permission, back-from-Settings
		// and failed-start paths enable it again.
		view.setEnabled ( false );
		
		showPrivDialog(code, pin, true);
	}
	
	
	/**
	 * With contacts permission it starts the sync and clears both fields. Without it, request true
	 * asks the system for read and write contacts access. Request false is used on return from
	 * Settings, and it enables the button again instead of asking a second time.
	 */
	private void showPrivDialog(String code, String pin, boolean request) {
		if ( Installation.checkAccountsPermission ( this ) == true)
		{
			this.serviceConnection.startSync ( code, pin );
			EditText codeInput = (EditText) this.findViewById ( R.id.input_code );
			EditText pinInput = (EditText) this.findViewById ( R.id.input_pin );
			codeInput.setText ( "" );
			pinInput.setText ( "" );
		}
		else
		{
			if (request)
				ActivityCompat.requestPermissions( MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }, PERMISSIONS_REQUEST_CONTACTS );
			else
				this.findViewById ( R.id.button_download ).setEnabled ( true );
		}
	}


	public void no_priv ( )
	{
		// The visibility check keeps repeated calls from stacking more error entries on the back
		// stack.
		if ( this.mErrorFragment.isVisible ( ) == false )		
		{
			this.getSupportFragmentManager ( ).beginTransaction ( ).setTransition ( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace ( R.id.fragment_container, this.mErrorFragment ).addToBackStack ( null ).commit ( );
			// Runs the replace now, so the error fragment is attached when setError is called
			// next.
			getSupportFragmentManager ( ).executePendingTransactions ( );
		}
		final Exception exception = new Exception ( "No privileges!" );
		this.mErrorFragment.setError ( exception );
		TrackerUtils.sendException ( this.getApplication ( ), new Exception ( exception ) ); 
	}


	@Override
	public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
		switch (requestCode) {
            case PERMISSIONS_REQUEST_CONTACTS: {
                // Only the first result, READ_CONTACTS, is checked. An empty result array, as from
                // an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// The fields still hold what the user typed, because showPrivDialog clears
                	// them only after a sync is started.
                	EditText codeInput = (EditText) this.findViewById ( R.id.input_code );
                	EditText pinInput = (EditText) this.findViewById ( R.id.input_pin );
                	String code = codeInput.getText().toString().trim();
                	String pin = pinInput.getText().toString().trim();
                	this.serviceConnection.startSync ( code, pin );
                	codeInput.setText ( "" );
            		pinInput.setText ( "" );
                }
                else
                {
                	if (accessDenied == null){
                	    // Not cancelable, so only its buttons close it. The positive button sends
                	    // the user to the app's Settings page, and the answer arrives in
                	    // onActivityResult under REQUEST_PERMISSION_SETTING.
                	    accessDenied = new MaterialDialog.Builder(this)
                	    .title(R.string.accessDenied)
                	    .content(R.string.accessDeniedMessage)                        
                	    .positiveText(R.string.action_understand)
                        .cancelable(false)
                	    .negativeText(R.string.action_cancel)
                	    .positiveColorRes(R.color.title_text)
                	    .negativeColorRes(R.color.label_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                			@Override
                			public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI naming this app makes the Settings action open
                                // this app's own details page.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                accessDenied.dismiss();
                			}
                		})
                		.onNegative(new MaterialDialog.SingleButtonCallback() {
                			@Override
                			public void onClick(MaterialDialog dialog, DialogAction which) {
                                findViewById ( R.id.button_download ).setEnabled ( true );
                			}
                		})
                		.onNeutral(new MaterialDialog.SingleButtonCallback() {
                			@Override
                			public void onClick(MaterialDialog dialog, DialogAction which) {
                                findViewById ( R.id.button_download ).setEnabled ( true );
                			}
                		})
                	    .build();
                	}
                	accessDenied.show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult ( requestCode, permissions, grantResults );
        }
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Example: the user grants access in Settings and comes back with RESULT_CANCELED. The
		// permission check passes, and showPrivDialog with request false starts the sync from the
		// fields, which still hold the code and PIN.
		if (requestCode == REQUEST_PERMISSION_SETTING) {
			Log.i("onActivityResult...", "resultCode: " + resultCode);
			Log.i("onActivityResult...", "RESULT_OK: " + RESULT_OK);
		    // The Settings screen returns RESULT_CANCELED, so a granted permission is checked as
		    // well. Without it the download button is enabled again.
		    if (resultCode == RESULT_OK || Installation.checkAccountsPermission ( this )) {
		    	EditText codeInput = (EditText) this.findViewById ( R.id.input_code );
				EditText pinInput = (EditText) this.findViewById ( R.id.input_pin );
				String code = codeInput.getText().toString().trim();
				String pin = pinInput.getText().toString().trim();
				showPrivDialog(code, pin, false);
			} else {
				findViewById ( R.id.button_download ).setEnabled ( true );
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// The fragment in the container decides whether back is allowed at all, for example so a
		// running phase is not left.
		MyFragment fragment = (MyFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		
		Log.i("isBackPressAllowed", ""+fragment.isBackPressAllowed());
		
		if ( !fragment.isBackPressAllowed() ) {
			return;
		}
		
		Log.i("getBackStackEntryCount", ""+getSupportFragmentManager().getBackStackEntryCount());
		// Example: start, downloading and saving make 3 entries, so back pops the 2 above the
		// start entry and shows the code/PIN screen at once, not the previous phase. With one
		// entry or none the activity finishes.
		if ( getSupportFragmentManager().getBackStackEntryCount() > 1)
			getSupportFragmentManager ( ).popBackStackImmediate( TAG_START_FRAGMENT, 0 );
		else
			finish();
		
		getSupportFragmentManager ( ).executePendingTransactions();
	}


	/**
	 * Shared by the receiver's filter and the startSync call, so both refer to the same broadcast.
	 */
	private static final String NOTIFY_INTENT_ACTION = "com.quameto.android.contactspoint.NOTIFY";


	// Cancels the ordered notify broadcast while this activity is started
	private static final BroadcastReceiver sNullReceiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			setResultCode ( Activity.RESULT_CANCELED );
		}
	};


	private IcmServiceConnection	serviceConnection;

	/**
	 * Owns the binding to the service. mServiceBound and mICMService are set together in
	 * onServiceConnected and cleared on disconnect, and mServiceBound is also cleared on unbind.
	 */
	private class IcmServiceConnection implements ServiceConnection
	{
		/**
		 * Set when startSync runs before the service is connected. onServiceConnected clears it
		 * and replays the stored code and PIN.
		 */
		private boolean							mWaitingForBindToSync	= false;
		public  ICMService						mICMService;
		public  boolean							mServiceBound;
		/** Set from bindService until unbindService, also while the connection is pending. */
		private boolean							mBindRequested;
		
		/**
		 * The last code and PIN given to startSync, kept for that replay.
		 */
		private String							mCode;
		private String							mPin;
		

		public void bindService ( )
		{
			if ( this.mServiceBound )
				return;

			// Starting the service as well as binding to it lets it keep running after onStop
			// unbinds.
			Intent service = new Intent ( MainActivity.this, ICMService.class );

			MainActivity.this.startService ( service );
			// A false return means the system could not bind, and unbindService then skips
			// unbinding.
			this.mBindRequested = MainActivity.this.bindService ( service, this, Context.BIND_AUTO_CREATE );
		}


		public void unbindService ( )
		{
			// A bind still waiting for its connection is undone too.
			if ( this.mBindRequested == false )
				return;

			// The listener is removed before unbinding, so the service no longer calls this
			// activity's fragments after it stops.
			if ( this.mServiceBound )
				this.mICMService.setServiceAdapter ( null );
			MainActivity.this.unbindService ( this );
			this.mServiceBound = false;
			this.mBindRequested = false;
		}


		public void startSync ( String code, String pin )
		{
			mCode = code;
			mPin = pin;
			
			// A null or empty code or PIN makes the call do nothing, with no bind and no service
			// call.
			if ( mCode != null && mPin != null && mCode.equals ( "" ) == false && mPin.equals ( "" ) == false ) {
				if ( this.mServiceBound == true )
				{
					try
					{
						this.mICMService.startSync ( mCode, mPin,  MainActivity.NOTIFY_INTENT_ACTION );
					}
					catch ( IllegalStateException e )
					{
						// An IllegalStateException from the service is logged, and the download
						// button is enabled again for another try.
						LogUtils.LOGD ( TAG, e.getMessage ( ) );
						findViewById ( R.id.button_download ).setEnabled ( true );
					}
				}
				else
				{
					// The sync is deferred: onServiceConnected sees the flag and calls startSync
					// again once mServiceBound is true.
					this.mWaitingForBindToSync = true;
					this.bindService ( );
				}
			}		

		}


		@Override
		public void onServiceDisconnected ( ComponentName name )
		{
			// mServiceBound is cleared here; the binding stays requested until unbindService.
			this.mServiceBound = false;
			this.mICMService = null;
		}


		@Override
		public void onServiceConnected ( ComponentName name, IBinder binder )
		{
			// The service hands out a local binder, which gives direct access to the service
			// object.
			ICMService.ICMServiceBinder serviceBinder = (ICMService.ICMServiceBinder) binder;
			this.mICMService = serviceBinder.getICMService ( );
			// The listener is attached before mServiceBound is set and before any replayed sync,
			// so the first callbacks of that sync already reach it.
			this.mICMService.setServiceAdapter ( mServiceAdapter );
			this.mServiceBound = true;
			
			if ( this.mWaitingForBindToSync )
			{
				this.mWaitingForBindToSync = false;
				this.startSync ( mCode, mPin );
			}
		}
	}


	/**
	 * Each phase callback swaps in the matching fragment only if it is not already visible, so
	 * repeated progress calls update the shown fragment without adding back stack entries.
	 * executePendingTransactions runs each replace at once, so the fragment is attached before its
	 * setter is called.
	 */
	private final ICMServiceAdapter mServiceAdapter = new ICMServiceAdapter ()
	{
		@Override
		public void onStart ( ICMService service, ICMServiceState state )
		{
			Log.i ( "ICMServiceAdapter", "onStart" );
		}


		@Override
		public void onDownload ( ICMService service, ICMServiceState status )
		{
			Log.i ( "ICMServiceAdapter", "onDownload: " + status );

			if ( MainActivity.this.mDownloadingFragment.isVisible ( ) == false )		
			{
				MainActivity.this.getSupportFragmentManager ( ).beginTransaction ( ).setTransition ( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace ( R.id.fragment_container, MainActivity.this.mDownloadingFragment ).addToBackStack ( null ).commit ( );
				getSupportFragmentManager ( ).executePendingTransactions ( );
			}


			// Progress is passed as bytes downloaded so far and total bytes.
			MainActivity.this.mDownloadingFragment.setDownloadProgress ( status.downloadCurrentBytes, status.downloadTotalBytes );
		}


		@Override
		public void onAdding ( ICMService service, final ICMServiceState status )
		{
			Log.i ( "ICMServiceAdapter", "onAdding: " + status );

			if ( MainActivity.this.mSavingFragment.isVisible ( ) == false )		
			{
				MainActivity.this.getSupportFragmentManager ( ).beginTransaction ( ).setTransition ( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace ( R.id.fragment_container, MainActivity.this.mSavingFragment ).addToBackStack ( null ).commit ( );
				getSupportFragmentManager ( ).executePendingTransactions ( );
			}

			// Shows contacts added so far out of the contacts at the source. The device name is
			// set only when the service reports one.
			MainActivity.this.mSavingFragment.setContactsProgress ( status.contactsAddedCount, status.sourceContactsCount );

			final String deviceName = status.sourceDeviceName;

			if ( deviceName != null )
				MainActivity.this.mSavingFragment.setDeviceName ( deviceName );
		}


		@Override
		public void onSuccess ( ICMService service, ICMServiceState state )
		{
			Log.i ( "ICMServiceAdapter", "onSuccess: " + state );

			if ( MainActivity.this.mSuccessFragment.isVisible ( ) == false )		
			{
				MainActivity.this.getSupportFragmentManager ( ).beginTransaction ( ).setTransition ( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace ( R.id.fragment_container, MainActivity.this.mSuccessFragment ).addToBackStack ( null ).commit ( );
				getSupportFragmentManager ( ).executePendingTransactions ( );
			}

			// The success screen shows how many contacts were added in total.
			MainActivity.this.mSuccessFragment.setContactsTotal ( state.contactsAddedCount );

			if ( state.contactsAddedCount > 0 && BlackBerry.isBlackBerry() == false)
			{
				// The rate prompt follows 5 s later, only when at least one contact was added and
				// the device is not a BlackBerry.
				AppRater.getInstance ( ).setContext ( MainActivity.this ).showRateNotification ( 5 * 1000L );
			}
		}


		@Override
		public void onError ( ICMService service, ICMServiceState state )
		{
			Log.i ( "ICMServiceAdapter", "onError: " + state );


			if ( MainActivity.this.mErrorFragment.isVisible ( ) == false )		
			{
				MainActivity.this.getSupportFragmentManager ( ).beginTransaction ( ).setTransition ( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace ( R.id.fragment_container, MainActivity.this.mErrorFragment ).addToBackStack ( null ).commit ( );
				getSupportFragmentManager ( ).executePendingTransactions ( );
			}

			// The service's last error goes to the fragment as it is, and a new Exception wrapping
			// it goes to the tracker.
			Throwable t = state.lastestError;
			MainActivity.this.mErrorFragment.setError ( t );
			TrackerUtils.sendException ( MainActivity.this.getApplication ( ), new Exception ( t ) );
		}


		@Override
		public void onFinish ( ICMService service, ICMServiceState state )
		{
			Log.i ( "ICMServiceAdapter", "onFinish: " + state );
			// Unbinding clears mServiceBound, so a later startSync binds again. The started
			// service itself is not stopped here.
			MainActivity.this.serviceConnection.unbindService ( );
		}
	};

}
