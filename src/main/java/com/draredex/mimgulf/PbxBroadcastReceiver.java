/*
 * Routes broadcasts to the activity according to their action string. The GSL message action
 * carries a JSON response. Its sequence id cancels the pending timeout runnable and clears the
 * busy flag, and it looks up the parameters saved for the request. The method in those parameters
 * selects a branch: login, update, page, get-number, presence or get-extension. Each branch reads
 * result fields, writes shared preferences through PbxHelper's static editor, and refreshes the
 * activity or requests the next page. The other actions make single UI or sync calls on the
 * activity.
 */
package com.draredex.mimgulf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

class PbxBroadcastReceiver extends BroadcastReceiver
{

	/**
	 * The activity whose fields and methods every branch reads and updates. The receiver keeps no
	 * state between broadcasts.
	 */
	final PbxActivity activity;

	PbxBroadcastReceiver ( PbxActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onReceive ( Context context, Intent intent )
	{

		// Working variables reused by several method branches. They are reset on each broadcast.
		HashMap < String, String > foundRequest;
		String seq;
		String resCode;
		boolean silent;
		String auth_id, password, peerName, registered_number;

		activity.helper.logMessage ( "found message from broadcast"
				+ "with pbx service" + intent.getAction ( ) );

		// // gslmessage
		if ( intent.getAction ( ).equalsIgnoreCase (
				activity.getString ( R.string.ACTION_GSLMESSAGE ) ) )
		{
			try
			{
				// A missing extras bundle throws into the outer catch, which only dismisses the
				// progress indicator.
				String responseString = intent.getExtras ( ).getString (
						activity.getString ( R.string.GSLMESSAGE ) );

				// The sequence id links this response to the request parameters that were stored
				// when the request was sent.
				seq = activity.helper.getJsonString ( responseString,
						activity.getString ( R.string.MSEQ ) );
				// Any failure in this inner try is ignored, so a missing or non-Runnable pending
				// entry does not stop the response from being handled.
				try
				{
					// The runnable registered for this sequence is removed from the handler, so it
					// does not run later for a request that has already been answered.
					Runnable r = (Runnable) activity.pendingRequests.get ( seq );
					activity.helper.logMessage( "got broadcast emssage" + seq );	
					// //FETCHED MESSAGE
					activity.busy = false;
					activity.handler.removeCallbacks ( r );
				}
				catch ( Exception e )
				{
				}

				// These are the parameters of the original request. The branches below take the
				// method, event and flag keys from this map, not from the response. If no entry
				// exists, the next line throws into the outer catch.
				foundRequest = activity.voipService.getRequestedParameters (
						seq );

				String method;
				method = foundRequest.get ( activity
						.getString ( R.string.METHOD ) );

				if ( method.equalsIgnoreCase ( activity
						.getString ( R.string.MLogin ) ) )
				{
					// Login branch. On OK it stores the account data, marks the PBX as activated,
					// starts syncing, and sends any name or number change queued before login.
					activity.helper.logMessage ( "got Login response" );
					activity.dismissProgress ( );
					resCode = activity.helper.getJsonString ( responseString,
							activity.getString ( R.string.MResCode ) );
					if ( resCode.equalsIgnoreCase ( activity
							.getString ( R.string.Res_Ok ) ) )
					{
						// Marks the PBX as loaded before the response fields are read and stored.
						activity.pbxLoaded = true;

						auth_id = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.Auth_User ) );
						password = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.AuthPass ) );

						String pin = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.AuthPIN ) );

						String btn = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.btn ) );

						registered_number = activity.helper.getJsonString (
								responseString, activity.getString (
										R.string.fregistered_number ) );

						peerName = activity.helper.getJsonString (
								responseString, activity
										.getString ( R.string.fcname ) );

						String dnd = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.fDND ) );
						// Incoming calls are allowed unless dnd is Y. For example, N or an empty
						// value stores true, and Y stores false. The raw code is also kept under
						// "val" plus the same key, which the setting spinner listener reads.
						PbxHelper.prefsEditor.putBoolean(
								activity.getString ( R.string.chkIncoming ),
								!dnd.equalsIgnoreCase ( "Y" ) );
						PbxHelper.prefsEditor.putString(
								"val"
										+ activity
												.getString ( R.string.chkIncoming ),
								dnd );

						PbxHelper.prefsEditor.putString( activity
								.getString ( R.string.verified_name ),
								peerName );

						PbxHelper.prefsEditor.putString(
								activity.getString ( R.string.puser_name ),
								auth_id );
						// This first commit saves the DND setting, the verified name and the user
						// name. The PIN, password, button, number and push values go into the
						// second commit below.
						PbxHelper.prefsEditor.commit ( );

						// The PIN is stored under the pauth_id key and the password under
						// ppassword. Both pass through encryptText before they are stored.
						PbxHelper.prefsEditor.putString(
								activity.getString ( R.string.pauth_id ),
								activity.helper.encryptText ( pin ) );
						PbxHelper.prefsEditor.putString(
								activity.getString ( R.string.ppassword ),
								activity.helper.encryptText ( password ) );

						PbxHelper.prefsEditor.putString(
								activity.getString ( R.string.btn ), btn );

						PbxHelper.prefsEditor.putString(
								activity.getString ( R.string.verified_num ),
								registered_number );

						// serverVerified is set only when the login returns a non-empty number. An
						// empty number leaves any earlier value in place.
						if ( !registered_number.equalsIgnoreCase ( "" ) )
						{
							PbxHelper.prefsEditor.putBoolean (
									"serverVerified", true );
						}
						// After the activated flag, the push id sent with the login request is
						// stored under "last" plus the push key, and the push flag is set. The
						// commit below saves all of these.
						PbxHelper.prefsEditor.putBoolean( activity
								.getString ( R.string.PBXACTIVATED ), true );
						// save last push id
						PbxHelper.prefsEditor
								.putString( "last"
										+ activity
												.getString ( R.string.GCMSTOREDSERVER ),
										foundRequest.get ( activity
												.getString ( R.string.fPushId ) ) );
						// set push flag
						PbxHelper.prefsEditor.putBoolean( activity
								.getString ( R.string.GCMSTOREDSERVER ), true );

						PbxHelper.prefsEditor.commit ( );

						// This runs after the commit, so preferences are already written when the
						// service's getSavedValue is called.
						activity.voipService.isPbxActivated = true;
						activity.voipService.getSavedValue ( );

						// send brand update broadcast
						Intent i = new Intent(
								context
										.getString ( R.string.ActionPbxBrandUpdate ) );
						activity.sendBroadcast ( i );

						activity.helper.logTagged("Login Response received ", "SQL" );

						activity.showStartupView ( );

						// CONTACT
						activity.voipService.startContactSyncService ( );
						activity.helper.logTagged("requesting contact data from login response",  "CONTACT" );
						// Asks for the number list with an empty key. The get-number branch below
						// follows non-empty next-index keys through requestContacts.
						activity.voipService.getNumberList ( "" );

						// AUTHENTICATE success

						// do peer name change
						if ( !activity.pendingName
								.equalsIgnoreCase ( "" ) )
						{
							activity
									.sendNameUpdate(
											activity.pendingName,
											true );
						}

						if ( !activity.pendingNumber
								.equalsIgnoreCase ( "" ) )
						{
							activity
									.sendNumberUpdate( activity.pendingNumber );
						}

					}
					else if ( resCode
							.equalsIgnoreCase ( activity
									.getString ( R.string.Res_NotFound ) ) )
					{
						// For a not-found login, the result is the same whatever the message says.
						// The startup view is shown only when the request lacked the
						// create_account key; otherwise nothing visible changes.
						activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.RES_MSG ) );
						if ( !foundRequest
								.containsKey ( "create_account" ) )
						{
							activity.pbxLoaded = true;
							activity.showStartupView ( );

						}

					}
					else
					{
						// Any other result code is shown to the user as the server's message.
						String res_msg = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.RES_MSG ) );
						activity.showError ( res_msg );

					}
				} // login
				else if ( method.equalsIgnoreCase ( activity
						.getString ( R.string.MUpdate ) ) )
				{
					// Update branch. The field that was changed is known only from the keys of the
					// original request. The keys are tested in a fixed order (registered number,
					// name, contact phone, DND), so a request carrying several keys is handled by
					// the first match only.
					activity.helper.logMessage ( "got Update response" );

					activity.helper.logMessage ( "data "
							+ responseString );

					activity.dismissProgress ( );

					resCode = activity.helper.getJsonString ( responseString,
							activity.getString ( R.string.MResCode ) );
					if ( resCode.equalsIgnoreCase ( activity
							.getString ( R.string.Res_Ok ) ) )
					{
						if ( foundRequest.containsKey ( activity
								.getString ( R.string.fregistered_number ) ) )
						{

							String regnum = foundRequest
									.get ( activity
											.getString ( R.string.fregistered_number ) );
							if ( !regnum.equalsIgnoreCase ( "" ) )
							{
								PbxHelper.prefsEditor.putString(
										"Verified_Num", regnum );
								PbxHelper.prefsEditor.putBoolean(
										"serverVerified", true );
								PbxHelper.prefsEditor.commit ( );
								// The notice shows the locally stored "localno" when it exists and
								// falls back to the verified number otherwise.
								String toastdata = PbxHelper.prefs
										.getString ( "localno", regnum );
								activity
										.showError ( "Your Phone number : "
												+ toastdata + " is verified now" );
								activity.populateProfile ( );
								activity.setupVerification ( );

							}

						} // registered number
						else if ( foundRequest.containsKey ( activity
								.getString ( R.string.fcname ) ) )
						{
							String cname = foundRequest
									.get ( activity
											.getString ( R.string.fcname ) );
							// An empty name is ignored. A non-empty name is stored, the profile is
							// refreshed, and the brand update broadcast is sent again, as after
							// login.
							if ( !cname.equalsIgnoreCase ( "" ) )
							{
								activity.helper.logMessage ( "verified name success "
										+ cname );

								PbxHelper.prefsEditor.putString(
										"Verified_name", cname );
								PbxHelper.prefsEditor.commit ( );
								activity.populateProfile ( );

								// send brand update broadcast
								Intent i = new Intent(
										context
												.getString ( R.string.ActionPbxBrandUpdate ) );
								activity.sendBroadcast ( i );

							}
						} // name change
						else if ( foundRequest.containsKey ( activity
								.getString ( R.string.fcontact_phone ) ) )
						{
							String phoneNumber = foundRequest
									.get ( activity
											.getString ( R.string.fcontact_phone ) );
							// A successful extension update refreshes the profile and shows a
							// success notice. showError is used here to display the message, not
							// to report a failure.
							if ( !phoneNumber.equalsIgnoreCase ( "" ) )
							{
								// // populate settings
								activity.populateProfile ( );
								activity.showError ( activity
										.getString ( R.string.SUCCESSFUL_EXTENSION ) );

							}

						} // extension
						else if ( foundRequest.containsKey ( activity
								.getString ( R.string.fDND ) ) )
						{
							String dnd = foundRequest.get ( activity
									.getString ( R.string.fDND ) );
							// Unlike the login branch, only N counts as incoming allowed here. For
							// example, N stores true, while Y or an empty value stores false. The
							// raw code again goes under the "val" key.
							boolean value = dnd.equalsIgnoreCase ( "N" );
							PbxHelper.prefsEditor.putBoolean(
									activity.getString ( R.string.chkIncoming ),
									value );
							PbxHelper.prefsEditor.putString(
									"val"
											+ activity
													.getString ( R.string.chkIncoming ),
									dnd );

							activity.helper.logTagged(
									"SETTING VALUE FROM RESPONSE " + dnd,
									"SETTINGLIST" );
							PbxHelper.prefsEditor.commit ( );
							activity.populateProfile ( );

						}

						// on any update
						activity.setupVerification ( );

					}
					else if ( resCode.equalsIgnoreCase ( activity
							.getString ( R.string.Res_NotFound ) ) )
					{
						// For a not-found result, a number update still marks the number as
						// server-verified. A DND update stores the requested value the same way a
						// successful one does.
						if ( foundRequest.containsKey ( activity
								.getString ( R.string.fregistered_number ) ) )
						{
							PbxHelper.prefsEditor.putBoolean ( "serverVerified",
									true );

							PbxHelper.prefsEditor.commit ( );

						}
						else if ( foundRequest.containsKey ( activity
								.getString ( R.string.fDND ) ) )
						{
							String dnd = foundRequest.get ( activity
									.getString ( R.string.fDND ) );
							boolean value = dnd.equalsIgnoreCase ( "N" );
							PbxHelper.prefsEditor.putBoolean(
									activity.getString ( R.string.chkIncoming ),
									value );
							PbxHelper.prefsEditor.putString(
									"val"
											+ activity
													.getString ( R.string.chkIncoming ),
									dnd );

							PbxHelper.prefsEditor.commit ( );
							activity.populateProfile ( );

						}
						else
						{
							String res_msg = activity.helper.getJsonString (
									responseString,
									activity.getString ( R.string.RES_MSG ) );

							if ( foundRequest.containsKey ( activity
									.getString ( R.string.fDND ) ) )
								activity.populateProfile ( );

							// Requests that carry the rIgnore key do not show the error message.
							if ( !foundRequest
									.containsKey ( activity
											.getString ( R.string.rIgnore ) ) )
								activity.showError ( res_msg );

						}

					}
					else
					{
						// Result codes other than OK and not-found always show the server's
						// message for updates.
						String res_msg = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.RES_MSG ) );
						activity.showError ( res_msg );

					}
				}// updatemsg
				else if ( method.equalsIgnoreCase ( activity
						.getString ( R.string.MPAGE ) ) )
				{
					// // add to list
					activity.helper.logMessage ( "got Update response" );

					activity.helper.logMessage ( "data "
							+ responseString );

					// Page branch. The event saved with the request decides the change to the
					// local friends table: add, delete or edit. A not-found result is handled the
					// same way as OK.
					activity.dismissProgress ( );
					String res_msg;
					resCode = activity.helper.getJsonString ( responseString,
							activity.getString ( R.string.MResCode ) );
					// The event comes from the request map. If a request has no event, the
					// comparisons below throw into the outer catch.
					String event = foundRequest.get ( activity
							.getString ( R.string.EVENT ) );
					// silent is true when the request carried the fSilent key at all, whatever its
					// value.
					silent = foundRequest.containsKey ( activity
							.getString ( R.string.fSilent ) );

					if ( resCode
							.equalsIgnoreCase ( activity
									.getString ( R.string.Res_Ok ) )
							|| resCode.equalsIgnoreCase ( activity
									.getString ( R.string.Res_NotFound ) ) )
					{
						res_msg = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.RES_MSG ) );

						// An add is applied only when the request is not silent and the response
						// carries a non-empty user id.
						if ( event.equalsIgnoreCase ( activity
								.getString ( R.string.MADD ) )
								&& !silent )
						{
							String cellnumber = activity.helper
									.getJsonString (
											responseString,
											activity.getString ( R.string.rCell_number ) );
							String userid = activity.helper.getJsonString (
									responseString,
									activity.getString ( R.string.rUserid ) );

							// check id not blank

							if ( !userid.equalsIgnoreCase ( "" ) )
							{
								// The nickname comes from the request, not the response. It is an
								// empty string when the request had none.
								String nick = (foundRequest
										.containsKey ( activity
												.getString ( R.string.fNick ) )) ? foundRequest
										.get ( activity
												.getString ( R.string.fNick ) )
										: "";

								// cname
								String cname = activity.helper
										.getJsonString (
												responseString,
												activity.getString ( R.string.CName ) );

								activity.helper
										.getJsonString (
												responseString,
												activity.getString ( R.string.rApproved ) );

								// Builds one row with the same keys as the extension list branch.
								// uid is the user's own extension and fid is the friend's id.
								// approve is Y only if the request carried the approve key.
								HashMap < String, String > friendInfo = new HashMap < String, String > ( );
								friendInfo.put (
										"uid",
										activity.helper.getExtension ( ) );
								friendInfo.put ( "fid",
										userid );
								friendInfo.put ( "name", cname );
								friendInfo.put ( "cell", cellnumber );
								friendInfo.put ( "nick", nick );
								friendInfo.put ( "approve",
										foundRequest
												.containsKey ( activity
														.getString ( R.string.fApprove ) ) ? "Y"
												: "" );
								friendInfo.put ( "fav", "" );
								friendInfo.put ( "config", "" );

								ArrayList < HashMap < String, String >> map = new ArrayList < HashMap < String, String > > ( );
								map.add ( friendInfo );
								activity.helper.logTagged(
										"friends adding "
												+ friendInfo.toString ( ),
										"friends" );
								activity.helper.insertFriends ( map );

								// construct list
								activity.loadExtensions ( );

							}

						}
						else if ( event.equalsIgnoreCase ( activity
								.getString ( R.string.MDEL ) ) )
						{
							// A delete uses the request's fExtn value as the friend id and then
							// rebuilds the list.
							String userid = foundRequest
									.get ( activity
											.getString ( R.string.fExtn ) );
							activity.helper.deleteFriend ( userid );

							// construct list
							activity.loadExtensions ( );

						}
						else if ( event.equalsIgnoreCase ( activity
								.getString ( R.string.MEDIT ) ) )
						{
							String userid = foundRequest
									.get ( activity
											.getString ( R.string.fExtn ) );
							String nick = foundRequest
									.get ( activity
											.getString ( R.string.fNick ) );

							// Each entry is a column assignment passed to updateFriend. If the
							// nick is missing, String.valueOf turns it into the text "null"
							// instead of throwing.
							ArrayList < String > values = new ArrayList < String > ( );
							// quotes are doubled so the nick stays inside the SQL literal
							values.add ( activity
									.getString ( R.string.dbColNick )
									+ " = '"
									+ String.valueOf ( nick ).replace ( "'", "''" )
									+ "'"
									);
							activity.helper.updateFriend ( userid, values );

							// construct list
							activity.loadExtensions ( );

						}

						// Approve events never show the message. Other events show it unless the
						// request was silent, even when an add was skipped because the user id was
						// empty.
						if ( !event.equalsIgnoreCase ( activity
								.getString ( R.string.MAPPROVE ) )
								&& !silent )
						{
							activity.showError ( res_msg );
						}

					}
					else
					{

						res_msg = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.RES_MSG ) );
						// Error results follow the same rule: no message for approve events or
						// silent requests.
						if ( !event.equalsIgnoreCase ( activity
								.getString ( R.string.MAPPROVE ) )
								&& !silent )
							activity.showError ( res_msg );
					}

				}
				else if ( method.equalsIgnoreCase ( activity
						.getString ( R.string.MGETNUMBER ) ) )
				{
					// Silent get-number requests are skipped completely, so the progress indicator
					// is left as it is.
					if ( !foundRequest.containsKey ( activity
							.getString ( R.string.fSilent ) ) )
					{
						activity.helper.logTagged("data " 	+ responseString, "CONTACT" );

						resCode = activity.helper.getJsonString (
								responseString, activity
										.getString ( R.string.MResCode ) );
						if ( resCode.equalsIgnoreCase ( activity
								.getString ( R.string.Res_Ok ) ) )
						{
							activity.helper.logTagged("got Update response res ok",  "CONTACT" );

							String nextkey = activity.helper
									.getJsonString (
											responseString,
											activity.getString ( R.string.fNextIndex ) );
							// A non-empty next index means more pages are waiting. Progress stays
							// visible until the last page, a not-found result or an error.
							if ( !nextkey.equalsIgnoreCase ( "" ) )
							{
								activity.helper.logTagged("requesting next value "
												+ nextkey,
										 "CONTACT" );
								activity.requestContacts ( nextkey );

							}
							else
							{
								activity.dismissProgress ( );

							}
						}
						else if ( resCode.equalsIgnoreCase ( activity
								.getString ( R.string.Res_NotFound ) ) )
						{

							activity.dismissProgress ( );
						}
						else
						{

							String res_msg = activity.helper.getJsonString (
									responseString,
									activity.getString ( R.string.RES_MSG ) );
							activity.showError ( res_msg );
							activity.dismissProgress ( );

						}
					}
				}
				else if ( method.equalsIgnoreCase ( activity
						.getString ( R.string.MPresence ) ) )
				{
					activity.helper.logTagged("data " + responseString,  "PRESENCE" );

					// Only an OK result is handled. The count and data strings go to
					// processSyncData as they were read, and other codes are ignored.
					resCode = activity.helper.getJsonString ( responseString,
							activity.getString ( R.string.MResCode ) );
					if ( resCode.equalsIgnoreCase ( activity
							.getString ( R.string.Res_Ok ) ) )
					{

						String rcount = activity.helper.getJsonString (
								responseString,
								activity.getString ( R.string.rCount ) );
						String presenceList = activity.helper
								.getJsonString (
										responseString,
										activity.getString ( R.string.rData ) );

						activity.processSyncData ( presenceList, rcount );

					}

				}
				else if ( method.equalsIgnoreCase ( activity
						.getString ( R.string.MGETEXTENSION ) ) )
				{
					// Silent extension requests are skipped. Otherwise each page is cached, parsed
					// into friend rows and presence values, and then the next page is requested.
					if ( !foundRequest.containsKey ( activity
							.getString ( R.string.fSilent ) ) )
					{
						activity.helper.logTagged("got Update response",  "SQL" );

						activity.helper.logMessage ( "data "
								+ responseString );

						resCode = activity.helper.getJsonString ( responseString,
								activity.getString ( R.string.MResCode ) );
						if ( resCode.equalsIgnoreCase ( activity
								.getString ( R.string.Res_Ok ) ) )
						{
							activity.helper.logTagged("got Update response res ok", "SQL" );
							// The raw response is cached under the extlist key before parsing.
							// Each page overwrites the copy saved by the previous page.
							PbxHelper.prefsEditor.putString (
									activity
											.getString ( R.string.extlist ),
									responseString );

							PbxHelper.prefsEditor.commit ( );

							// //nextindex
							String nextkey = activity.helper
									.getJsonString (
											responseString,
											activity.getString ( R.string.fNextIndex ) );

							// // start parsing extensions
							ArrayList < HashMap < String, String > > extensionList = activity.helper
									.parseJsonList ( responseString, "data" );
							HashMap < String, String > objectData;
							ArrayList < HashMap < String, String > > newItems = new ArrayList < HashMap < String, String > > ( );

							// Each element of the data array produces one friend row and one
							// presence entry stored under that user's id.
							for ( int i = 0 ; i < extensionList.size ( ) ; i++ )
							{
								objectData = extensionList.get ( i );

								String contactName = activity.helper.getMapValue (
										objectData, R.string.fcname );
								String number = activity.helper.getMapValue (
										objectData, R.string.rCell_number );
								String userid = activity.helper.getMapValue (
										objectData, R.string.rUserid );
								String nick = activity.helper
										.getMapValue ( objectData,
												R.string.rNick );
								String approved = activity.helper
										.getMapValue ( objectData,
												R.string.rApproved );
								String presence = activity.helper
										.getMapValue ( objectData,
												R.string.rPresence );

								// // add to list

								HashMap < String, String > rowItem = new HashMap < String, String > ( );
								rowItem.put ( "uid",
										activity.helper.getExtension ( ) );
								rowItem.put ( "fid", userid );
								rowItem.put ( "name", contactName );
								rowItem.put ( "cell", number );
								rowItem.put ( "nick", nick );
								rowItem.put ( "approve",
										approved.equalsIgnoreCase ( "Y" ) ? "Y"
												: "" );
								rowItem.put ( "fav", "" );
								rowItem.put ( "config", "" );

								newItems.add ( rowItem );

								// // save presence status
								String status;

								// Presence is stored as 0 or 1. The value 0 stays 0, and anything
								// else, including an empty value, becomes 1. For example, 2
								// becomes 1.
								status = presence
										.equalsIgnoreCase ( "0" ) ? presence
										: "1";

								PbxHelper.prefsEditor.putString ( userid,
										status );
								activity.helper.logTagged("EXTENSION DATA SAVING " + userid
												+ " : " + status,  "EXTSTATUS" );

								// Committing inside the loop writes preferences once for each
								// extension on the page.
								PbxHelper.prefsEditor.commit ( );

							}

							// Rows are inserted only when the page had any. The list is rebuilt
							// after every page either way.
							if ( newItems.size ( ) > 0 )
							{
								// // add to database
								activity.helper.logTagged ( "insert friend request",
										"SQL" );
								activity.helper.insertFriends ( newItems );

							}
							// construct list
							activity.helper.logTagged("Construct list called from broadcast receiver", "SQL" );
							activity.loadExtensions ( );
							// Pages chain: each response that has a next index sends the request
							// for the following page.
							if ( !nextkey.equalsIgnoreCase ( "" ) )
							{
								activity.helper.logTagged("requesting next value " + nextkey,
								 "SQL" );
								// //request next number list
								activity.sendExtensionData ( nextkey );

							}
							else
							{

								activity.dismissProgress ( );

							}

						}
						else if ( resCode.equalsIgnoreCase ( activity
								.getString ( R.string.Res_NotFound ) ) )
						{

							activity.dismissProgress ( );
						}
						else
						{

							String res_msg = activity.helper.getJsonString (
									responseString,
									activity.getString ( R.string.RES_MSG ) );
							activity.showError ( res_msg );
							activity.dismissProgress ( );

						}
					}
				}
			}
			catch ( Exception e )
			{
				// Any exception while handling a GSL response, such as missing extras or a missing
				// request entry, only closes the progress indicator.
				activity.dismissProgress ( );
			}
		}// gslmessage
		else if ( intent.getAction ( ).equalsIgnoreCase (
				activity.getString ( R.string.ACTION_SMS_VERIFIED ) ) )
		{
			// Once an SMS verification is reported, the verification views are set up again.
			activity.setupVerification ( );

		}
		else if ( intent.getAction ( ).equalsIgnoreCase (
				activity.getString ( R.string.natbroadcast ) ) )
		{
			// The nat broadcast triggers a new presence request.
			activity.requestPresence ( );
		}
		else if ( intent.getAction ( ).equalsIgnoreCase (
				activity.getString ( R.string.PBXTABCLICKED ) ) )
		{
			// A tab click only closes the profile panel when it is visible, because toggleProfile
			// would otherwise open it.
			if ( activity.profileLayout != null )
			{
				if ( activity.profileLayout.getVisibility ( ) == View.VISIBLE )
				{
					activity.toggleProfile ( );
				}
			}
		}
		else if ( intent.getAction ( ).equalsIgnoreCase ( activity
				.getString ( R.string.PBXACTIONMENU ) ) )
		{
			// This branch is outside the try, so missing extras or a missing menu string throws
			// from onReceive.
			Bundle extras = intent.getExtras ( );
			String menu = extras.getString ( "menu" );
			if ( menu.equalsIgnoreCase ( activity.getString ( R.string.MenuPhone ) ) )
			{
				// For the phone menu entry, starts a contact list sync with the arguments 0 and
				// 50.
				activity.voipService.syncContactList (0,50);
			}
			else if ( menu
					.equalsIgnoreCase ( activity.getString ( R.string.MenuName ) ) )
			{
				activity.showChangeNameAgain ( );
			}
			else if ( menu
					.equalsIgnoreCase ( activity.getString ( R.string.menu_Addextension ) ) )
			{
				activity.showAddExtensionAgain ( );
			}
			else if ( menu
					.equalsIgnoreCase ( activity.getString ( R.string.menu_validatephone ) ) )
			{
				// nothing to do for phone validation
			}
			// profile
			else if ( menu
					.equalsIgnoreCase ( activity.getString ( R.string.MenuHeader ) ) )
			{
				// The header entry calls showProfile, while the profile entry below calls
				// toggleProfile.
				activity.showProfile ( );
			}
			else if ( menu
					.equalsIgnoreCase ( activity.getString ( R.string.MenuProfile ) ) )
			{
				activity.toggleProfile ( );
			}

		}
		else if ( intent.getAction ( ).equalsIgnoreCase ( activity
				.getString ( R.string.registrationaction ) ) )
		{
			// A registration broadcast only updates the visibility of the not-registered views.
			activity.updateNoRegisterVisibility ( );
		}
		else if ( intent.getAction ( ).equalsIgnoreCase ( activity
				.getString ( R.string.updatepbxlist ) ) )
		{
			// A list update broadcast rebuilds the extension list from local data without sending
			// a request.
			activity.helper.logTagged("received broadcast for list update pbx", "GCMPING" );

			// construct list
			activity.loadExtensions ( );
		}
	}
}
