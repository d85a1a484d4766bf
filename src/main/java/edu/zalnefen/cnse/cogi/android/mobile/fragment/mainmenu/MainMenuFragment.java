package edu.zalnefen.cnse.cogi.android.mobile.fragment.mainmenu;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.CollapseAnimation;
import edu.zalnefen.cnse.android.utils.ConfigurableLongPressListener;
import edu.zalnefen.cnse.android.utils.ExpandAnimation;
import edu.zalnefen.cnse.cogi.android.mobile.AboutCogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.ActivityStarter;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.DebugEmail;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.notification.NotificationActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PhoneOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial.TutorialActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.prefs.StandardPreferencesActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.notificationbadge.NotificationBadgeLoader;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.text.MessageFormat;

/**
 * Fragment implementation providing the content of the "Main Menu" of the application
 *
 */
public class MainMenuFragment extends Fragment implements CogiServiceProxy.Listener
{
	
	/**
	 * Must be implemented by the hosting activity for the close button to work.
	 */
	public interface MainMenuActivity
	{
		public void closeMainMenu();
	}

	/** Log tag */
	public static final String LOG_TAG = "MainMenuFrag";
	
	/** Request code for the preferences activity */
	private static final int REQUEST_CODE_PREFERENCES	= 2901;
	
	/**
	 * Milliseconds. At 1 ms the expand, collapse and rotation finish almost immediately.
	 */
	private static final int DURATION_EXPAND_COLLAPSE = 1;
	
	/**
	 * Arrow angles in degrees: 0 when signed out, 90 when signed in and collapsed, 180 when signed
	 * in and expanded.
	 */
	private static final float ARROW_ROTATION_NO_USER = 0.0f;
	private static final float ARROW_ROTATION_USER_EXPANDED = 180.0f;
	private static final float ARROW_ROTATION_USER = 90.0f;

	/** Proxy for the COGI Service (used to query for account details) */
	private final CogiServiceProxy cogiService = new CogiServiceProxy();
	
	/** Current user (used to populate e.g. debug emails to content) */
	private User currentUser;
	
	/** Keeps track of the current state of the account menu */
	private boolean isAccountExpanded = true;
	/**
	 * Set only by updateUserDetails. It decides whether an account click expands the submenu or
	 * opens sign-in, and whether the arrow rotates on expand and collapse.
	 */
	private boolean hasAccount		= false;
	
	/** Text for the label that goes above the account landing button */
	private TextView accountLabel;
	/** Text for the account landing button */
	private TextView accountTitle;
	
	/** Arrow pointing right / down signifying that the Account button can do something */
	private ImageView arrow;
	
	/** Container view for the buttons in the Account submenu */
	private ViewGroup accountSubmenu;
	
	/** TextView which either requests the user to learn about Cloud (if they don't have a premium account) or go to the account settings for their Cloud account */
	private TextView cloudView;
	
	/** Button allowing the user to upgrade their account if they aren't already a premium user */
	private View upgradeAccountButton;
	
	private View learnPhoneButton;
	private View learnScribeButton;
	
	/** Container for the various notifications */
	ViewGroup notificationsView;
	/** TextView containing the number of notifications  */
	TextView notificationBadgeView;
	/**Asynchronous loader of the notification badge */
	NotificationBadgeLoader notificationBadgeLoader;
	
	/** Called when the fragment is created */
	@Override
	public void onCreate(@Nullable Bundle a_savedInstanceState)
	{
		super.onCreate(a_savedInstanceState);
		
		// Registered once, so connection callbacks from every later bind reach updateUserDetails.
		cogiService.setListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A new loader is built on each resume from the views inflated in onCreateView. onPause
		// drops it, so only one loader is active while resumed.
		notificationBadgeLoader = new NotificationBadgeLoader( getContext(), notificationBadgeView, notificationsView );
		notificationBadgeLoader.onResume();
		
		// The submenu starts collapsed on every resume; updateUserDetails below expands it again
		// once a signed-in user is found. This runs before hasAccount is refreshed, so the arrow
		// rotation here follows the previous account state.
		collapseAccountMenu();
		
		// Bind to service and update details to reflect accurate account information
		// (i.e. if the user has registered / logged in which affects the information we can display in this fragment)
		cogiService.bind(getActivity());
		// If the service is not yet connected, this only clears hasAccount and leaves the labels
		// alone. onCogiServiceConnected repeats the update once the connection exists.
		updateUserDetails();
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
		
		if( notificationBadgeLoader != null )
			notificationBadgeLoader.onPause();
		
		// The reference is cleared so the next onResume starts from a fresh loader.
		notificationBadgeLoader = null;
		
		// Pairs with the bind in onResume.
		cogiService.unbind(getActivity());
	}
	
	@Override
	public final View onCreateView(@NonNull LayoutInflater a_inflater, @Nullable ViewGroup a_container, @Nullable Bundle a_savedInstanceState)
	{
		final View menuView = a_inflater.inflate(R.layout.menu_main, a_container, false);
		
		//Set up click listener for the settings button
		menuView.findViewById(R.id.settings).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				final Intent fireIntent = new Intent(getActivity(), StandardPreferencesActivity.class);
				((CogiFragmentActivity)getActivity()).startActivityForResult(fireIntent, REQUEST_CODE_PREFERENCES, new ActivityStarter.ActivityStarterHandler()
				{
					@Override
					public void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data)
					{
						// Only this exact result code finishes the host activity. Any other
						// result, or a back press, leaves the menu in place.
						if (a_requestCode == REQUEST_CODE_PREFERENCES && a_resultCode == CogiApplication.RESULT_CLOSE_ALL)
						{
							getActivity().finish();
						}
					}
				});
			}
		});
		
		//Set up a click listener for the Send Feedback button
		final View feedbackButton = menuView.findViewById(R.id.feedback);
		feedbackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				sendFeedbackEmail();
			}
		});
		
		//Set up a debug button that allows the user to request debug information
		ConfigurableLongPressListener.listenOnLongPress(feedbackButton, new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View a_v)
			{
				//Display the unique debug email prompt
				final CogiAlertDialog debugDlg = new CogiAlertDialog();
				debugDlg.setMessage(getString(R.string.send_debug_data));
				debugDlg.setNegativeButton( getString( android.R.string.cancel ), new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface a_dialog, int a_which)
					{
						a_dialog.dismiss();
					}
				});
				debugDlg.setPositiveButton( getString( android.R.string.ok ), new android.content.DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface a_dialog, int a_which)
					{
						a_dialog.dismiss();
						DebugEmail.sendDebugEmail(getActivity(), currentUser);
					}
				});
				debugDlg.show(getFragmentManager(), "debugemail");
				return true;
			}
		});
		
		//Set up a click listener for the Tutorial button
		menuView.findViewById(R.id.tutorial).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				final Intent intent = new Intent( getActivity(), TutorialActivity.class );
				startActivity( intent );
				
				// The tutorial is marked as shown when it is launched from the menu, not when it
				// is completed.
				ApplicationState.TutorialVersionShown.markShown( getActivity() );
			}
		});
		
		//Set up the click listener for the Account landing regardless of whether the user is already logged in or not
		View accountLanding = menuView.findViewById(R.id.account);
		accountLanding.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				onClickAccount();
			}
		});
		
		//Set up the click listener for the Facebook landing regardless of whether the user is already logged in or not
		View facebookLanding = menuView.findViewById(R.id.facebook);
		facebookLanding.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				Intent facebookIntent = new Intent( "com.cogi.mobile.action.likecogi" );
				// Tags the broadcast with "Menu" as the source of the action.
				facebookIntent.putExtra( "com.cogi.mobile.action.socialmedia.label", "Menu" );
				// Explicit package, so the manifest receiver gets it.
				facebookIntent.setPackage( getActivity().getPackageName() );
				getActivity().sendBroadcast( facebookIntent );
			}
		});
		
		//Set up the click listener for the Twitter landing regardless of whether the user is already logged in or not
		View twitterLanding = menuView.findViewById(R.id.twitter);
		twitterLanding.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				Intent twitterIntent = new Intent( "com.cogi.mobile.action.followcogi" );
				twitterIntent.putExtra( "com.cogi.mobile.action.socialmedia.label", "Menu" );
				// Explicit package, so the manifest receiver gets it.
				twitterIntent.setPackage( getActivity().getPackageName() );
				getActivity().sendBroadcast( twitterIntent );
			}
		});
		
		menuView.findViewById(R.id.about).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				// This reuses REQUEST_CODE_PREFERENCES, so the About screen can finish the host
				// activity with the same result code as the settings screen.
				final Intent fireIntent = new Intent(getActivity(), AboutCogiActivity.class);
				((CogiFragmentActivity)getActivity()).startActivityForResult(fireIntent, REQUEST_CODE_PREFERENCES, new ActivityStarter.ActivityStarterHandler()
				{
					@Override
					public void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data)
					{
						if (a_requestCode == REQUEST_CODE_PREFERENCES && a_resultCode == CogiApplication.RESULT_CLOSE_ALL)
						{
							getActivity().finish();
						}
					}
				});
			}
		});
		
		menuView.findViewById(R.id.close).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(@NonNull View a_view)
			{
				// The host activity must implement MainMenuActivity. Otherwise the close button
				// only logs an error and the menu stays open.
				try
				{
					((MainMenuActivity)getActivity()).closeMainMenu();
				}
				catch (ClassCastException a_cce)
				{
					Log.e(LOG_TAG, "Activity, " + getActivity().getClass().getSimpleName() + ", does not implement " + MainMenuActivity.class.getSimpleName());
				}
			}
		});
		
		//Set up the click listener for the Log Out button
		menuView.findViewById(R.id.log_out).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				onClickLogOut();
			}
		});
		
		upgradeAccountButton = menuView.findViewById(R.id.upgrade_account);
		upgradeAccountButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onClickUpgradeAccount();
			}
		});
		
		//Set up the click listener for the Premium Services button
		menuView.findViewById(R.id.premium_services).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View a_view)
			{
				onClickPremiumServices();
			}
		});
		
		cloudView = (TextView)menuView.findViewById(R.id.cloud);
		
		learnPhoneButton = menuView.findViewById(R.id.learn_phone);
		learnScribeButton = menuView.findViewById(R.id.learn_scribe);
		
		//Click listens to learn about COGI Phone
		learnPhoneButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick( View a_v )
			{
				final Intent intent = new Intent( getActivity(), PhoneOnboardingActivity.class );
				startActivity( intent );
			}
		});
		
		//Click listens to learn about COGI Scribe
		learnScribeButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick( View a_v )
			{
				final Intent intent = new Intent( getActivity(), PhoneOnboardingActivity.class );
				startActivity( intent ); 
			}
		});

		
		accountLabel = (TextView)menuView.findViewById(R.id.account_label);
		accountTitle = (TextView)menuView.findViewById(R.id.account_title);
		arrow = (ImageView)menuView.findViewById(R.id.arrow);
		
		accountSubmenu = (ViewGroup)menuView.findViewById(R.id.account_submenu);
		
		notificationsView = (ViewGroup)menuView.findViewById(R.id.notifications);
		// Starts hidden. The view is handed to the NotificationBadgeLoader on resume.
		notificationsView.setVisibility(View.GONE);
		
		notificationsView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View a_v )
			{
				// User selected the Notification Button, so launch Notification Activity.
				final Intent intent = new Intent( getActivity() , NotificationActivity.class );
				getActivity().startActivity( intent );
			}
		});
		
		notificationBadgeView = (TextView)menuView.findViewById(R.id.notification_badge);
		
		return menuView;
	}
	
	
	private void sendFeedbackEmail()
	{
		final Resources res = getResources();
		
		//Set up an intent-based action to send an email using the user's preferred email client
		final Intent goMail = new Intent(Intent.ACTION_SENDTO);
		
		final String versionName = getVersionName();
		
		// Address, subject and body are URI-encoded separately, so characters such as '&', '?' or
		// '=' in the text cannot break the mailto query. Each format string receives one argument
		// as {0}: the version name for the subject, and the debug text for the body.
		goMail.setData( Uri.parse("mailto: " + Uri.encode( res.getString(R.string.feedback_email_to) ) + "?" + "subject=" + Uri.encode( MessageFormat.format( res.getString(R.string.feedback_email_subject), versionName ) ) + "&body=" + Uri.encode( MessageFormat.format( res.getString( R.string.feedback_email_body ), DebugEmail.getAppDebugText(versionName, currentUser) )  ) ) );
		// A chooser is shown, so the user can pick among the installed mail clients.
		startActivity( Intent.createChooser( goMail, res.getString( R.string.feedback_chooser_title ) ) );
		
		FirebaseAnalyticsWrapper.sendTracker( getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.SEND_FEEDBACK );
	}

	private String getVersionName()
	{
		// Returns an empty string when the package lookup fails, so the subject still formats.
		String versionName = "";
		try
		{
			versionName += getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			Log.w(LOG_TAG, "Couldn't get package info", nnfe);
		}
		return versionName;
	}

	/** Called when the {@link CogiService} connection is established */
	@Override
	public void onCogiServiceConnected()
	{ 
		updateUserDetails();
	}

	/** Called when the {@link CogiService} connection is lost */
	@Override 
	public void onCogiServiceDisconnected()
	{
		//Nothing
	}
	
	/** Updates any necessary user details */
	synchronized void updateUserDetails()
	{
		// When there is no connection, only hasAccount is reset. Labels, arrow and buttons keep
		// whatever the last update set.
		if (!cogiService.isConnected())
		{
			hasAccount = false;
		}
		else
		{
			try
			{
				currentUser = cogiService.getCurrentUser();
				
				// A null user, or a user without an account, takes the signed-out branch.
				if(currentUser != null && currentUser.hasAccount())
				{
					hasAccount = true;
					
					// Show the signed-in account status
					accountLabel.setText(R.string.signed_in_as);
					accountTitle.setText(currentUser.getName());
					expandAccountMenu();
					// expandAccountMenu has just set isAccountExpanded to true, so the expanded
					// arrow state is what this check sees.
					if( isAccountExpanded )
					{
						arrow.setVisibility(View.GONE);
						setRotation( arrow, ARROW_ROTATION_USER_EXPANDED );
					}
					else
					{
						arrow.setVisibility(View.VISIBLE);
						setRotation( arrow, ARROW_ROTATION_USER );
					}
					
					// Change the Phone/Scribe buttons to not display when the user currently has those features
					final boolean userHasPhone = currentUser.hasFeature( getActivity(), "PHONE" ) || currentUser.hasFeature( getActivity(), "PHONE_PENDING_BILLING" );
					final boolean userHasScribe = currentUser.hasFeature( getActivity(), "SCRIBE" ) || currentUser.hasFeature( getActivity(), "SCRIBE_PENDING_BILLING" );
					final boolean userHasCloud = currentUser.hasFeature(getActivity(), "CLOUD");
					
					if( !userHasScribe )
						learnScribeButton.setVisibility(View.VISIBLE);
					else
						learnScribeButton.setVisibility(View.GONE);
					
					if( !userHasPhone )
						learnPhoneButton.setVisibility(View.VISIBLE);
					else
						learnPhoneButton.setVisibility(View.GONE);
					
					// Set the correct action for the 'cloud button' based on whether the user has Cloud or not & the corresponding icon
					if(userHasCloud)
					{
						cloudView.setText(R.string.account_info);
						// The click listener is replaced on every update, so only the action for
						// the current Cloud state stays attached.
						cloudView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick( View a_v )
							{
								onClickGoToCloudSettings();
							}
						});
						cloudView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_account, 0, 0, 0 );
					}
					else
					{
						cloudView.setText(R.string.learn_about_cogi_cloud);
						cloudView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick( View a_v )
							{
								onClickLearnAboutCloud();
							}
						});
						cloudView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_menu_cloud, 0, 0, 0 );
					}
					
					// Show/Hide the 'upgrade' button depending on what the 'Primary' Subscription is
					Subscription primarySubscription = currentUser.getPrimarySubscription( getActivity() );
					// Upgrade is hidden only when the primary subscription's offer is one of the
					// listed offers. A null subscription or a null offer shows the button.
					if( primarySubscription != null && primarySubscription.getOffer() != null
						&& ( primarySubscription.getOffer().equals( Offer.KnownOffer.PRO ) || 
							 primarySubscription.getOffer().equals( Offer.KnownOffer.PRO ) || 
							 primarySubscription.getOffer().equals( Offer.KnownOffer.PRO_IAP ) ||
							 primarySubscription.getOffer().equals( Offer.KnownOffer.PRO_IAP_NO_BILLING ) ||
							 primarySubscription.getOffer().equals( Offer.KnownOffer.INTERNAL ) ) )
					{
						upgradeAccountButton.setVisibility( View.GONE );
					}
					else
					{
						upgradeAccountButton.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					hasAccount = false;
					
					// Collapses only when the submenu is open, so a signed-out menu does not
					// replay the collapse animation.
					if( isAccountExpanded )
						collapseAccountMenu();
					
					accountLabel.setText(R.string.not_signed_in);
					accountTitle.setText(R.string.sign_in_or_create_account);
					arrow.setVisibility(View.VISIBLE);
					setRotation( arrow, ARROW_ROTATION_NO_USER );
				}
				
			}
			catch (RemoteException re)
			{
				// On a remote failure, hasAccount, currentUser and all labels keep their previous
				// values.
				Log.w(LOG_TAG, "Failed to update current user.");
			}
		}
	}

	/** Called when the user clicks on the account button, either opens the login activity or expands the sub menu */
	synchronized void onClickAccount()
	{
		// With an account, clicking only expands the submenu; it never collapses it. Without an
		// account, it opens the sign-in screen.
		if( hasAccount )
		{
			if( !isAccountExpanded )
			{
				expandAccountMenu();
			}
		}
		else
		{
			// Open register / login activity
			final Intent intent = new Intent( getActivity(), AuthenticatorActivity.class);
			
			intent.setAction( "com.cogi.mobile.activity.account.register.login" );
			startActivity( intent );
			
		}
	}

	void onClickLogOut()
	{
		Session currentSession = null;
		try
		{
			// A RemoteException leaves currentSession null, so a failed lookup leads to the
			// sign-out confirmation rather than the in-session warning.
			currentSession = cogiService.getCurrentSession();
		}
		catch ( RemoteException e )
		{
			//Do nothing
		}
		
		// Give the user a prompt asking if they want to sign out & perform the sign out (or tell them why they can't)
		if( currentSession != null )
		{
			// While a session is active, sign-out is refused; this dialog only informs the user
			// and changes no state.
			final CogiAlertDialog errorDlg = new CogiAlertDialog();
			errorDlg.setTitle( getString( R.string.sign_out ) );
			errorDlg.setMessage( getString( R.string.stop_session_before_logout ) );
			errorDlg.setPositiveButton( getString( android.R.string.ok ), new android.content.DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface a_dialog, int a_which)
				{
					a_dialog.dismiss();
				}
			});
			errorDlg.show( getFragmentManager(), "logoutinsession" );
		}
		else
		{
			final CogiAlertDialog resetDlg = new CogiAlertDialog();
			resetDlg.setTitle( getString( R.string.confirm_log_out ) );
			resetDlg.setMessage( getString( R.string.log_out_confirmation_message ) );
			resetDlg.setPositiveButton( getString( R.string.sign_out), new android.content.DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick( DialogInterface a_dialog, int a_which )
				{
					try
					{
						// Force sign out through CogiService
						cogiService.changeUser( new User( null ) );
						SyncPreferences.CloudSyncAllowedRequest.setTimeInAppRequest( getActivity(), 0L );
						
						// Invalidate the analytics session on sign out
						FirebaseAnalyticsWrapper.newAnalyticsSession( getContext() );
						
						// Send out a log out event
						FirebaseAnalyticsWrapper.sendTracker(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.LOG_OUT);
						
						// The dialog is dismissed and the menu refreshed only when changeUser
						// succeeds. On a RemoteException the dialog stays open and only a warning
						// is logged.
						a_dialog.dismiss();
						
						updateUserDetails();
					}
					catch ( RemoteException a_e )
					{
						Log.w( LOG_TAG, "Failed to change user to user with null account", a_e );
					}
				}
			});
			resetDlg.setNegativeButton( getString( android.R.string.cancel ), new android.content.DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick( DialogInterface a_dialog, int a_which )
				{
					a_dialog.dismiss();
				}
			});
			resetDlg.show( getFragmentManager(), "forgotpassword" );
		}
	}
	
	/** Launches the account status activity */
	void onClickGoToCloudSettings()
	{
		final Intent intent = new Intent( getActivity(), AccountStatusActivity.class );
		startActivity( intent );
	}

	/** Launches the onboarding activity so the user can learn more about the Cloud */
	void onClickLearnAboutCloud()
	{
		final Intent intent = new Intent( getActivity(), PhoneOnboardingActivity.class );
		intent.setAction( "com.cogi.android.activity.onboarding.action.createaccount");
		startActivity( intent );
	}
	
	/** Launches the plan selection activity so that the user can upgrade his account */
	private void onClickUpgradeAccount()
	{
		final Intent intent = new Intent( getActivity(), PlanSelectionActivity.class );
		intent.setAction( "com.cogi.mobile.planselection.action.changeplan" );
		startActivity( intent );
	}
	
		/** Launches the premium services page to get more details on the benefits of premium */
		private void onClickPremiumServices()
		{
			final Intent intent = new Intent( getActivity(), PhoneOnboardingActivity.class );
			startActivity( intent );
		}
		
	/** method to hide account menu items in a pretty way*/
	synchronized void collapseAccountMenu()
	{
		// The flag changes before the animation starts, so callers see the new state at once.
		isAccountExpanded = false;
		CollapseAnimation expandAnimation = new CollapseAnimation( accountSubmenu );
		expandAnimation.setDuration( DURATION_EXPAND_COLLAPSE );
		expandAnimation.prep();
		accountSubmenu.startAnimation( expandAnimation );
		// The arrow is rotated only for signed-in users. The signed-out angle is set by
		// updateUserDetails.
		if( hasAccount)
		{
			setRotation( arrow, ARROW_ROTATION_USER );
		}
	}

	@SuppressLint("NewApi")
	void setRotation( View a_view, float a_rotation )
	{
		// API 11 and later rotate the view directly. Older versions use a rotation about the
		// view's centre, with fillAfter so the final angle persists. That animation always starts
		// from 0 degrees, not from the previous angle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            a_view.setRotation( a_rotation );
        } else {
        	RotateAnimation rotateAnim = new RotateAnimation( 0.0f, a_rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        	rotateAnim.setInterpolator( new LinearInterpolator() );
        	rotateAnim.setDuration( DURATION_EXPAND_COLLAPSE );
        	rotateAnim.setFillAfter(true);
            a_view.startAnimation(rotateAnim);
        }
		
	}

	/** method to reveal the sub menu in a nice way*/
	synchronized void expandAccountMenu()
	{
		isAccountExpanded = true;
		ExpandAnimation expandAnimation = new ExpandAnimation( accountSubmenu );
		expandAnimation.setDuration( DURATION_EXPAND_COLLAPSE ); 
		expandAnimation.prep();
		accountSubmenu.startAnimation( expandAnimation );
		if(hasAccount )
		{
			setRotation( arrow, ARROW_ROTATION_USER_EXPANDED );
		}
	}

	/**  Called when an {@link Activity} result is received */
	@Override
	public void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data)
	{
		// Currently nothing
	}
}
