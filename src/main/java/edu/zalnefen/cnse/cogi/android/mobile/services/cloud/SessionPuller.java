package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.SessionShare;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.ContactTagTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.NoteMediaTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.NoteTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.SessionShareTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.SessionTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.TextTagTranslator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * A task to pull session information from the cloud.
 *
 */
public class SessionPuller extends UserDataTask<Void> {

    static public final String LOG_TAG = "SessionPuller";

    /**
     * Local database id, looked up as a Session each time call runs.
     */
    private final int sessionId;

    /**
     * Create a new one which is ready to be executed.
     *
     * @param context The context in which the pull is being requested.
     * @param user The user whose sessions are being pulled :-)
     * @param sessionId The id of the session being pulled
     */
    public SessionPuller(Context context, User user, int sessionId) {
        super(context, user, LOG_TAG);
        this.sessionId = sessionId;
    }//constructor()

    /**
     * Pull all the notes for this session and make sure they have all the needed properties.
     */
    @Override
    public Void call() {
        String authToken = getAuthToken();
        // Without a token nothing is read or marked; the task just logs and returns.
        if(authToken != null) {

            // Get the appropriate session
            Session s = Session.get(context, sessionId);

            // A missing session is only logged, and no sync state is changed.
            if(s != null) {
                Session.SyncState startingState = s.getSyncState();
                // Only sessions the cloud has new or changed content for are pulled; any other
                // state is logged and left alone.
                if(startingState == Session.SyncState.NEW_IN_CLOUD || startingState == Session.SyncState.UPDATES_IN_CLOUD) {

                    // Mark the transition between sync states.  This will let us know whether
                    // there is another willing digester out there or not.
                    Session.SyncState syncState = s.markSyncTransitionStarted(context);

                    // If we didn't actually start the process off, then someone else must be
                    // pulling content, in which case, we can just be done now and let them keep
                    // going.
                    if(syncState == Session.SyncState.PULLING || syncState == Session.SyncState.CREATING) {
                        // Stays false if any exception is thrown before the session update, so the
                        // finally block below marks the transition failed unless every step
                        // reported success.
                        boolean isSuccessful = false;
                        try {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Pulling session, " + s.getUuid());
                            }//if

                            // Get access to the content
                            CloudProxy cloudProxy = new CloudProxy(context);
                            // Network, sign-on and authorization exceptions thrown here are caught
                            // below before anything local has changed. The finally block still
                            // marks the transition failed.
                            SessionTranslator sessionTranslator = cloudProxy.getSession(authToken, s.getUuid());

                            // Update the data content about the session
                            try {
                                sessionTranslator.updateSession(s);
                                // This is the only place isSuccessful becomes true. Every later
                                // step can only clear it, so a failed base update fails the whole
                                // pull even if notes, tags and shares succeed.
                                isSuccessful = s.updateAsFromCloud(context);
                                if(!isSuccessful && Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Failed to update session base content for " +
                                        s.getUuid() + ": " + isSuccessful);
                                }//if
                            } catch (Exception e) {
                                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.v(LOG_TAG, "Problem updating session, " + s.getUuid(), e);
                                }//if

                                // It should already be false, but just to be safe, we explicitly
                                // set it to false here.
                                isSuccessful = false;
                            }

                            // Use the given sessionInfo to update/create all the notes in the
                            // session and get all the attachments for the notes
                            try {
                                // Each part has its own try, so a failure in notes, tags or shares
                                // does not stop the later parts from being applied.
                                boolean successForNotes = updateNotes(s, sessionTranslator);
                                if(!successForNotes) {
                                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Failed to update notes for " +
                                            s.getUuid() + ": " + successForNotes);
                                    }//if
                                    isSuccessful = false;
                                }//if
                            } catch (Exception e) {
                                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Problem updating notes for session, " + s.getUuid(), e);
                                }//if
                                isSuccessful = false;
                            }

                            // Update the session tags
                            try {
                                boolean successForContactTags = updateContactTags(s, sessionTranslator);
                                if(!successForContactTags) {
                                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Failed to update contact tags for " +
                                            s.getUuid() + ": " + successForContactTags);
                                    }//if
                                    isSuccessful = false;
                                }//if
                            } catch (Exception e) {
                                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Problem updating contact tags for session, " + s.getUuid(), e);
                                }//if
                                isSuccessful = false;
                            }
                            try {
                                boolean successForTextTags = updateTextTags(s, sessionTranslator);
                                if(!successForTextTags) {
                                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Failed to update text tags for " +
                                            s.getUuid() + ": " + successForTextTags);
                                    }//if
                                    isSuccessful = false;
                                }//if
                            } catch (Exception e) {
                                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Problem updating text tags for session, " + s.getUuid(), e);
                                }//if
                                isSuccessful = false;
                            }

                            // Update sharing information
                            try {
                                boolean successForShares = updateShares(s, sessionTranslator);
                                if(!successForShares) {
                                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Failed to update shares for " +
                                            s.getUuid() + ": " + successForShares);
                                    }//if
                                    isSuccessful = false;
                                }//if
                            } catch (Exception e) {
                                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Problem updating shares for session, " + s.getUuid(), e);
                                }//if
                                isSuccessful = false;
                            }

                            // After it is all done, examine what the cloud thinks of the datum and
                            // take the necessary local action (like deleting now if the cloud
                            // deleted it)
                            if(isSuccessful && s.isDeleted()) {
                                int deletedCount = s.delete(context, true);
                                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Deleted session, " + s.getUuid() + ", which was " +
                                            "deleted on the server: " + (deletedCount > 0 ? "success" : "failed"));
                                }//if
                            }

                        } catch (NoNetworkException e) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "NoNetworkException when pulling session, " + s.getUuid());
                            }//if

                        } catch (NetworkSignOnException e) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Network sign on detected when pulling session, " + s.getUuid());
                            }//if
                            // Lets the authenticator service react to the sign-on. The pull itself
                            // is marked failed in the finally block.
                            CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);

                        } catch (UnauthorizedException e) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "UnauthorizedException caught when pulling session, " + s.getUuid());
                            }//if
                            // Since the authToken was unsuccessful, we want to invalidate it.
                            CogiAuthenticatorService.invalidateAuthToken(context, authToken);

                        } catch (ConnectionException e) {
                            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Unexpected ConnectedException caught when pulling session, " + s.getUuid(), e);
                            }//if

                        } catch (IllegalStateException e) {
                            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Unhandled IllegalStateException when pulling session, " + s.getUuid(), e);
                            }//if

                        } finally {
                            // Runs on every path once the transition was started, including
                            // uncaught runtime exceptions, so the session always gets an end mark.
                            // Any such exception still propagates afterwards.
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Updated session, " + s.getUuid() + ": " + isSuccessful);
                            }//if
                            if(isSuccessful) {
                                s.markSyncTransitionSucceeded(context);
                            } else {
                                s.markSyncTransitionFailed(context);
                            }//else
                        }//finally
                    } else {
                        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Session, " + s.getUuid() + ", was not able to be transited into a pulling " +
                                "state.  It is in state, " + syncState);
                        }//if
                    }

                } else {
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Session, " + s.getUuid() + ", is in state, " + s.getSyncState() + ".  It " +
                            "will not be pulled.");
                    }//if
                }
            } else {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "SessionPuller can't find session with id, " + sessionId);
                }//if
            }//else

        } else {
            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Can't pull sessionn, " + sessionId  + " - didn't get authToken");
            }//if
        }//else

        // The task has no result value. The outcome is recorded in the session's sync state.
        return null;
    }//call()

    /**
     * Update the notes in the given session using the sessionInfo.
     *
     * @param session  The session information to update
     * @param sessionTranslator The downloaded information about that session
     * @return false on failure
     * @throws org.json.JSONException If there was a problem parsing the JSON
     */
    boolean updateNotes(Session session, SessionTranslator sessionTranslator) throws JSONException {
        // Ends false if any note failed to update, failed to get its attachments, threw, or could
        // not be deleted.
        boolean allSuccessful = true;

        // Go through all the notes in the cloud
        List<NoteTranslator> cloudNoteInfo = sessionTranslator.getNoteInfo();

        // Go through all the notes in the session
        List<? extends Note> dbNotes = session.getNotes(context);

        // Update or create all the notes for this session and make sure they have all the attachments
        for(NoteTranslator nt : cloudNoteInfo) {
            try {
                String noteUuid = nt.getUuid();

                // find the appropriate note or create it if it can't be found
                Note note = null;
                // Notes are matched by uuid with a linear search of dbNotes, which is fetched once
                // per call.
                for(Note dbNote : dbNotes) {
                    if(dbNote.getUuid().equals(noteUuid)) {
                        note = dbNote;
                        break;
                    }//if
                }//for

                if(note == null) {
                    // A cloud note with no local uuid match is created here and then filled from
                    // nt below.
                    note = session.newNoteFromCloud(context, noteUuid, nt.getNoteType());
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Created new note, " + note.getId() + ", in session, " + session.getUuid() +
                                ", with uuid, " + note.getUuid() + ", and type " + note.getType());
                    }//if
                }//if

                // Use nt to update the note based on the cloud version
                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Updating note, " + note.getUuid());
                }//if
                nt.updateNote(note);
                // update returns a row count; zero counts as failure.
                boolean success = note.update(context, false) > 0;
                if(!success && Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Failed to update note, " + note.getUuid());
                }//if

                // Update the attachment information associated with the note
                boolean success_copy = allSuccessful && success;
                // Short-circuit: once allSuccessful is false, from this note's failed update or
                // from any earlier note, updateNoteMedia is not called. Attachments for this note
                // and every later note are then skipped in this pass.
                allSuccessful = success_copy && updateNoteMedia(note, nt);
                // Runs for every note whatever the media result, and its return value is ignored.
                updateNoteTranscript(note, nt);


            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Failed to update note in session, " + session.getUuid(), e);
                }//if
                allSuccessful = false;
            }//catch
        }//for

        // Make sure all the notes in the cloud exist and delete from the db any notes that are no
        // longer in the cloud
        for(Note dbNote : dbNotes) {
            // dbNotes was read before the loop above, so notes created there are not in it and
            // cannot be deleted here. An empty cloud note list deletes every local note of the
            // session.
            try {
                boolean noteExistsInTheCloud = false;

                for(NoteTranslator nt : cloudNoteInfo) {
                    if(dbNote.getUuid().equals(nt.getUuid())) {
                        noteExistsInTheCloud = true;
                        break;
                    }//if
                }//for

                // If we found it in the cloud, then we can just forget about it now.  If it wasn't
                // found in the cloud, then delete from the database all connections to that note.
                if(noteExistsInTheCloud) {
                    continue;
                }//if

                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Note, " + dbNote.getUuid() + ", is not on the server, so it will be deleted.");
                }//if
                // delete returns a row count; zero counts as failure.
                boolean success = dbNote.delete(context, false) > 0;
                if(!success) {
                    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Failed to delete note, " + dbNote.getUuid() +
                                ", which is not found on the server.");
                    }//if
                    allSuccessful = false;
                }//if

            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Problem removing potentially deleted note, " + dbNote.getUuid() +
                            ", in session, " + session.getUuid(), e);
                }//if
                allSuccessful = false;
            }//catch
        }//for

        return allSuccessful;
    }//updateNotes()

    /**
     * Makes sure each content medium of the cloud note has a local attachment. Returns false if
     * any medium threw. Local attachments with no matching cloud medium are not removed.
     */
    boolean updateNoteMedia(Note note, NoteTranslator nt) throws JSONException {
        boolean allSuccessful = true;

        // Go through all the note_media in the cloud for the given note
        List<NoteMediaTranslator> cloudNoteMedia = nt.getNoteMedia();

        // Get all the attachments in the db for this note
        List<Attachment> dbAttachmentsForNote = note.getMediaAttachments(context);

        // Make sure all the media for this note exist and have attachments if they should
        for(NoteMediaTranslator nmt : cloudNoteMedia) {
            try {
                String medUuid = nmt.getUuid();

                // Only content media get an attachment; other media are just logged.
                if(nmt.isContent()) {
                    // Check for an attachment for the note, and if that can't be found,
                    // download and make it.
                    Attachment dbAttachment = null;
                    for(Attachment at : dbAttachmentsForNote) {
                        if(at.getUuid().equals(medUuid)) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Attachment for medium, " + medUuid + ", already exists.");
                            }//if
                            dbAttachment = at;
                            break;
                        }//if
                    }//for

                    // An existing attachment with the same uuid is kept as is and not refreshed
                    // from the cloud. The result of createAttachment is not checked.
                    if(dbAttachment == null) {
                        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Creating attachment for medium, " + medUuid);
                        }//if

                        nt.createAttachment(note, nmt, context);
                    }//if

                } else {
                    if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Medium, " + medUuid + ", is not content for a note.");
                    }//if
                }//else

            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Problem updating note_medium", e);
                }//if
                allSuccessful = false;
            }//catch
        }//for

        return allSuccessful;
    }//updateNoteMedia()

    /**
     * Always returns true; a failure in the transcript update shows up only as an exception.
     */
    boolean updateNoteTranscript(Note note, NoteTranslator nt) throws JSONException {
        nt.updateTranscriptionData(note, context);
        return true;
    }//updateNoteTranscript()

    /**
     * Brings the session's text tags in line with the cloud by adding missing ones and deleting db
     * tags with no cloud match. Returns false if any step failed or threw.
     */
    boolean updateTextTags(Session session, SessionTranslator sessionTranslator) throws JSONException {
        boolean allSuccessful = true;

        // Get all the cloud tags
        List<TextTagTranslator> cloudTags = sessionTranslator.getTextTagInfo();

        // Get the database tags
        List<TextTag> dbTags = session.getTextTags(context);

        // Make sure all the cloud tags exist in the db
        List<TextTag> tagsToAdd = new LinkedList<TextTag>();
        // Cloud tags are matched only against tags already in the db, not against tagsToAdd. Two
        // cloud tags with no db match are therefore both queued.
        for(TextTagTranslator cloudTag : cloudTags) {
            try {
                boolean alreadyExists = false;
                for(TextTag dbTag : dbTags) {
                    if(cloudTag.matchesTag(dbTag)) {
                        if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, "Tag, " + dbTag + ", already exists for session, " + session.getUuid());
                        }//if
                        alreadyExists = true;
                        break;
                    }//if
                }//for

                if(!alreadyExists) {
                    TextTag newTag = cloudTag.createTag(session);
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Creating new tag, " + newTag + ", for session, " + session.getUuid());
                    }//if
                    tagsToAdd.add(newTag);
                }//if

            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Problem creating/updating text tag in session, " + session.getUuid(), e);
                }//if
                allSuccessful = false;
            }//catch
        }//for
        // New tags go in as one batch insert, which is skipped when there are none.
        if(tagsToAdd.size() > 0) {
            boolean success = TextTag.insertBatch(context, tagsToAdd, false);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "batch-adding " + tagsToAdd.size() + " tags.  success: " + success);
            }//if
            allSuccessful = allSuccessful && success;
        }//if

        // Remove all tags from the db which are not in the cloud
        for(TextTag dbTag : dbTags) {
            // dbTags was read before the batch insert, so freshly added tags are never removed
            // here. An empty cloud tag list removes every db tag of the session.
            try {
                boolean foundTag = false;
                for(TextTagTranslator cloudTag : cloudTags) {
                    if(cloudTag.matchesTag(dbTag)) {
                        foundTag = true;
                        break;
                    }//if
                }//for

                if(!foundTag) {
                    boolean success = dbTag.delete(context);
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Removing tag, " + dbTag + ", which is not on the server.  success: " + success);
                    }//if
                    allSuccessful = allSuccessful && success;
                }//if

            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Problem removing some tag which may no longer be on the server", e);
                }//if
                allSuccessful = false;
            }//catch
        }//for

        return allSuccessful;
    }//updateTextTags()

    /**
     * Brings the session's contact tags in line with the cloud by adding missing ones and deleting
     * db tags with no cloud match. Returns false if any step failed or threw.
     */
    boolean updateContactTags(Session session, SessionTranslator sessionTranslator) throws JSONException {
        boolean allSuccessful = true;

        // Get all the cloud tags
        List<ContactTagTranslator> cloudTags = sessionTranslator.getContactTagInfo();

        // Get the database tags
        List<ContactTag> dbTags = session.getContactTags(context);

        // Make sure all the cloud tags exist in the db
        List<ContactTag> tagsToAdd = new LinkedList<ContactTag>();
        for(ContactTagTranslator cloudTag : cloudTags) {
            try {
                boolean alreadyExists = false;
                for(ContactTag dbTag : dbTags) {
                    if(cloudTag.matchesTag(dbTag)) {
                        if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, "Tag, " + dbTag + ", already exists for session, " + session.getUuid());
                        }//if
                        alreadyExists = true;
                        break;
                    }//if
                }//for

                if(!alreadyExists) {
                    ContactTag newTag = cloudTag.createTag(session, context, user);
                    // A null from createTag skips the tag without counting as a failure, so the
                    // pull can still succeed.
                    if(newTag == null) {
                        if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Was unable to create contact tag for session, " + session.getUuid());
                        }//if
                        continue;
                    }//if

                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Creating new tag, " + newTag + ", for session, " + session.getUuid());
                    }//if
                    tagsToAdd.add(newTag);
                }//if

            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Problem creating/updating contact tag in session, " + session.getUuid(), e);
                }//if
                allSuccessful = false;
            }//catch
        }//for
        if(tagsToAdd.size() > 0) {
            boolean success = ContactTag.insertBatch(context, tagsToAdd, false);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "batch-adding " + tagsToAdd.size() + " tags.  success: " + success);
            }//if
            allSuccessful = allSuccessful && success;
        }//if

        // Remove all tags from the db which are not in the cloud
        for(ContactTag dbTag : dbTags) {
            // dbTags was read before the batch insert, so new tags are never removed here. An
            // empty cloud list removes every db contact tag.
            try {
                boolean foundTag = false;
                for(ContactTagTranslator cloudTag : cloudTags) {
                    if(cloudTag.matchesTag(dbTag)) {
                        foundTag = true;
                        break;
                    }//if
                }//for

                if(!foundTag) {
                    boolean success = dbTag.delete(context);
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Removing tag, " + dbTag + ", which is not on the server.  success: " + success);
                    }//if
                    allSuccessful = allSuccessful && success;
                }//if

            } catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Problem removing some tag which may no longer be on the server", e);
                }//if
                allSuccessful = false;
            }//catch
        }//for

        return allSuccessful;
    }//updateContactTags()

    /**
     * Replaces the session's share rows with the list from the cloud.
     */
    boolean updateShares(Session session, SessionTranslator sessionTranslator) throws JSONException {
        boolean allSuccessful = true;

        // Get all the shares from the server, delete all the sharing information for the session
        // in the db, and then put back in what the server tells us it should be.
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Updating shares for session, " + session.getUuid());
        }//if
        // Shares are replaced, not merged: all rows for the session go first. If reading or
        // creating below throws, the session is left with none or only some of its shares, and the
        // caller counts the pull as failed.
        SessionShare.deleteSharesForSession(context, session.getId());

        List<SessionShareTranslator> cloudShares = sessionTranslator.getSessionShareInfo();
        for(SessionShareTranslator cloudShare : cloudShares) {
            SessionShare shareInfo = SessionShare.create(session.getId(), cloudShare.getUuid(), context);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "  Added share for session, " + session.getUuid() + ", share: " + shareInfo.getUuid());
            }//if
        }//for

        // Always true; failures show up only as exceptions, which the caller counts as a failed
        // pull.
        return allSuccessful;
    }//updateShares

}//SessionPuller class
