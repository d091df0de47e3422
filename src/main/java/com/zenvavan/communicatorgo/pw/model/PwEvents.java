/*
 * Declares the data classes that pass requests and results about avatars, voicemail, callbacks,
 * login, phone numbers, caller ID and call forwarding between parts of the program. Each nested
 * class only holds values set through constructors, setters or public fields, and a few have a
 * small helper such as a derived folder name or a ContentValues builder. Some classes extend the
 * empty PwEvent base and many do not. Most result classes carry either a success flag or a
 * message, and the constructor that was used decides which field is set and which keeps its
 * default.
 */
package com.zenvavan.communicatorgo.pw.model;

import android.content.ContentValues;

import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;

import java.util.ArrayList;
import java.util.List;

public class PwEvents {
    /**
     * Result of an avatar change: the one-argument constructor leaves message null, so a caller
     * reading message must expect null on the plain success or failure form.
     */
    public static class AvatarChangeResponse extends PwEvent {
        public boolean success;
        public String message;

        public AvatarChangeResponse(boolean success) {
            this.success = success;
        }

        public AvatarChangeResponse(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static class AvatarsDownloaded {
    }

    /**
     * Reports that the avatar for the extension in fromExtension is now newAvatar; toString prints
     * both values for logging.
     */
    public static class AvatarChange extends PwEvent {

        public String fromExtension;
        public String newAvatar;

        public AvatarChange(String fromExtension, String newAvatar) {
            this.fromExtension = fromExtension;
            this.newAvatar = newAvatar;
        }

        @Override
        public String toString() {
            return "AvatarChangeEvent [fromExtension=" + fromExtension + ", newAvatar=" + newAvatar + "]";
        }

    }

    /**
     * Request to move voicemail files out of originalFolder; the target folder is not stored but
     * is worked out by getDestinationFolder.
     */
    public static class ArchiveVoicemail {
        /**
         * The empty list here is always replaced by the constructor argument, so passing null
         * leaves fileNames null.
         */
        List<String> fileNames = new ArrayList<>();
        String originalFolder;

        public ArchiveVoicemail(List<String> fileNames, String originalFolder) {
            this.fileNames = fileNames;
            this.originalFolder = originalFolder;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public void setFileNames(List<String> fileNames) {
            this.fileNames = fileNames;
        }

        public String getOriginalFolder() {
            return originalFolder;
        }

        public void setOriginalFolder(String originalFolder) {
            this.originalFolder = originalFolder;
        }

        /**
         * Swaps between the two folder names: "new" gives "old", and any other value, for example
         * "old", gives "new". The comparison is case sensitive, so "New" also gives "new". A null
         * originalFolder throws NullPointerException.
         */
        public String getDestinationFolder() {
            return originalFolder.equals("new") ? "old" : "new";

        }

        @Override
        public String toString() {
            return "ArchiveVoicemailsEvent [fileNames=" + fileNames + ", originalFolder=" + originalFolder + "]";
        }
    }

    /**
     * Caller ID blocking request; the one-argument constructor always sets nextCallOnly to false,
     * so only the two-argument form can limit blocking to the next call.
     */
    public static class BlockCallerId {
        public boolean blocked;
        public boolean nextCallOnly;

        public BlockCallerId(boolean blocked) {
            this.blocked = blocked;
            nextCallOnly = false;
        }

        public BlockCallerId(boolean blocked, boolean nextCallOnly) {
            super();
            this.blocked = blocked;
            this.nextCallOnly = nextCallOnly;
        }
    }

    /**
     * Callback failure that carries either a text message or the connection's CallbackResponse.
     * Whichever constructor is not used leaves its field null, and toString prints both.
     */
    public static class CallbackFailed extends PwEvent {
        public PwConnection.CallbackResponse callbackResponse;
        public String message;

        public CallbackFailed(String message) {
            this.message = message;
        }

        public CallbackFailed(PwConnection.CallbackResponse callbackResponse) {
            super();
            this.callbackResponse = callbackResponse;
        }

        @Override
        public String toString() {
            return "CallbackFailedEvent [message=" + message + ", callbackResponse=" + callbackResponse + "]";
        }
    }

    public static class CallbackSuccessful {

    }

    /**
     * Holds the avatar location as a plain string; getAvatarUri and setAvatarUri read and write
     * that string without parsing it.
     */
    public static class ChangeAvatar extends PwEvent {
        private String avatarUriStr;

        public ChangeAvatar(String avatarUriStr) {
            this.avatarUriStr = avatarUriStr;
        }

        public String getAvatarUri() {
            return avatarUriStr;
        }

        public void setAvatarUri(String avatarUriStr) {
            this.avatarUriStr = avatarUriStr;
        }

        @Override
        public String toString() {
            return "ChangeAvatar{" +
                    "avatarUriStr=" + avatarUriStr +
                    '}';
        }
    }

    /**
     * Carries the old and new password; there is no toString override, so printing an instance
     * shows only the class name and hash, not the passwords.
     */
    public static class ChangePassword {
        private String oldPassword;
        private String newPassword;

        public ChangePassword(String oldPassword, String newPassword) {
            super();
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }

        public void setNewPassword(String newPassword) {
            this.newPassword = newPassword;
        }

        public String getOldPassword() {
            return oldPassword;
        }

        public void setOldPassword(String oldPassword) {
            this.oldPassword = oldPassword;
        }
    }

    /**
     * This class and the empty classes after it hold no fields, so instances differ only by their
     * type.
     */
    public static class CheckVoiceMail {
    }

    public static class CheckEnhancedServices {
    }

    public static class EnhancedServicesUpdated {
    }

    public static class RegistrationUpdated {
    }

    public static class StartStopPwEvents {
    }

    public static class SendUsageReport {
    }

    public static class CheckForUpdates {
    }

    /**
     * Failure notice whose only content is the message given at construction.
     */
    public static class ConnectionFailed {
        String message;

        public ConnectionFailed(String message) {
            super();
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Same shape as ArchiveVoicemail, a list of file names plus their folder, but with no derived
     * destination.
     */
    public static class DeleteVoicemail {
        List<String> fileNames = new ArrayList<>();
        String originalFolder;

        public DeleteVoicemail(List<String> fileNames, String originalFolder) {
            this.fileNames = fileNames;
            this.originalFolder = originalFolder;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public void setFileNames(List<String> fileNames) {
            this.fileNames = fileNames;
        }

        public String getOriginalFolder() {
            return originalFolder;
        }

        public void setOriginalFolder(String originalFolder) {
            this.originalFolder = originalFolder;
        }

        @Override
        public String toString() {
            return "DeleteVoicemail{" +
                    "fileNames=" + fileNames +
                    ", originalFolder='" + originalFolder + '\'' +
                    '}';
        }
    }

    /**
     * Defaults to an empty message and success true, so an instance left unchanged after
     * construction reports success.
     */
    public static class DnsResolutionDone {
        public String message = "";
        public boolean success = true;

        @Override
        public String toString() {
            return "DnsResolutionDone{" +
                    "message='" + message + '\'' +
                    ", success=" + success +
                    '}';
        }
    }

    public static class DownloadAvatars {
    }

    /**
     * The defaults of "" and -1 are always overwritten, because the only constructor sets both
     * fields.
     */
    public static class ExtensionHint extends PwEvent {
        public String extension = "";
        public int hint = -1;

        public ExtensionHint(String extension, int hint) {
            super();
            this.extension = extension;
            this.hint = hint;
        }

        @Override
        public String toString() {
            return "ExtensionHint [extension=" + extension + ", hint=" + hint + "]";
        }

        /**
         * Builds a row update that holds only the "hint" column, for example hint 3 gives
         * {hint=3}. The extension is left out, so the caller must pick the row to update by other
         * means.
         */
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            values.put("hint", hint);
            return values;
        }
    }

    public static class ExtensionsLoaded {
    }

    public static class FetchVoicemailFile {
        String fileName;
        String folder;

        public FetchVoicemailFile(String fileName, String folder) {
            super();
            this.fileName = fileName;
            this.folder = folder;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        @Override
        public String toString() {
            return "FetchVoicemailFileEvent [fileName=" + fileName + ", folder=" + folder + "]";
        }
    }

    public static class FirstLogin {
    }

    public static class GetEditions {
    }

    public static class GetMobilePhones {
    }

    public static class GetVoicemailList {
    }

    /**
     * Result of a mobile phone lookup: the list constructor leaves errorMessage null and the
     * string constructor leaves phoneNumbers null, so either field can be tested to tell the two
     * apart.
     */
    public static class GotMobilePhones extends PwEvent {
        public List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers;
        public String errorMessage;

        public GotMobilePhones(List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers) {
            super();
            this.phoneNumbers = phoneNumbers;
        }

        public GotMobilePhones(String errorMessage) {
            super();
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return "GotMobilePhones{" +
                    "phoneNumbers=" + phoneNumbers +
                    ", errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }

    public static class InitiateCallback {
        public String number;

        public InitiateCallback(String number) {
            super();
            this.number = number;
        }
    }

    public static class Login {
    }

    public static class LoginFailed {
        String message;

        public LoginFailed(String message) {
            super();
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public static class LoginSuccessful {
    }

    /**
     * Logout notice naming a source and a target; both strings are kept as given.
     */
    public static class LogoutRequest extends PwEvent {
        public String from;
        public String to;

        public LogoutRequest(String from, String to) {
            super();
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return "LogoutRequest [from=" + from + ", to=" + to + "]";
        }
    }

    /**
     * Holds the message given when the connection limit is reported.
     */
    public static class MaxConnectionsReached {
        public String message;

        public MaxConnectionsReached(String message) {
            super();
            this.message = message;
        }
    }

    /**
     * Notes which extension's phone numbers changed; it carries no new numbers.
     */
    public static class PhoneNumbersChanged extends PwEvent {
        public String fromExtension;

        public PhoneNumbersChanged(String fromExtension) {
            super();
            this.fromExtension = fromExtension;
        }

    }

    /**
     * Disconnect notice; toString quotes the message for logging.
     */
    public static class PwDisconnected extends PwEvent {
        public String message;

        public PwDisconnected(String message) {
            super();
            this.message = message;
        }

        @Override
        public String toString() {
            return "PwDisconnected{" +
                    "message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Holds the email address given for resolution; the field is public and also has a getter and
     * setter.
     */
    public static class ResolveDnsEvent {
        public String emailAddress;

        public ResolveDnsEvent(String emailAddress) {
            super();
            this.emailAddress = emailAddress;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
    }

    public static class RestartThreads {
    }

    public static class RetryLogin {
    }

    public static class RetryLoginFailed {
    }

    /**
     * Keeps the given list reference as it is, so later changes to that list show through this
     * object.
     */
    public static class SetPhoneNumbers {
        public List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers;

        public SetPhoneNumbers(List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }
    }

    /**
     * With the message constructor, success stays false, so a message-bearing response always
     * reads as unsuccessful.
     */
    public static class SetPhoneNumbersResponse extends PwEvent {
        public String message;
        public boolean success;

        public SetPhoneNumbersResponse(String message) {
            super();
            this.message = message;
        }

        public SetPhoneNumbersResponse(boolean success) {
            super();
            this.success = success;
        }
    }

    public static class SocketConnected {
    }

    public static class StopThreadsEvent {
    }

    public static class ThreadsStarted {
    }

    public static class UserUsesOtherDevice {
    }

    /**
     * errorMessage defaults to "Unknown error" and the boolean constructor keeps that default even
     * when success is true, so check success before showing the message.
     */
    public static class VoicemailArchive {
        public String errorMessage = "Unknown error";
        public boolean success;

        public VoicemailArchive(String errorMessage) {
            super();
            this.errorMessage = errorMessage;
        }

        public VoicemailArchive(boolean success) {
            super();
            this.success = success;
        }
    }

    /**
     * Unpacks a count pair: data[0] is the new count and data[1] the old count, for example {3, 5}
     * gives 3 new and 5 old. An array shorter than two throws ArrayIndexOutOfBoundsException.
     */
    public static class VoicemailChecked {
        int newVmCount;
        int oldVmCount;

        public VoicemailChecked(int[] data) {
            super();
            newVmCount = data[0];
            oldVmCount = data[1];
        }

        public int getNewVmCount() {
            return newVmCount;
        }

        public void setNewVmCount(int newVmCount) {
            this.newVmCount = newVmCount;
        }

        public int getOldVmCount() {
            return oldVmCount;
        }

        public void setOldVmCount(int oldVmCount) {
            this.oldVmCount = oldVmCount;
        }

    }

    /**
     * Works like VoicemailArchive: the message constructor leaves success false, and the boolean
     * constructor keeps "Unknown error" as the message.
     */
    public static class VoicemailDelete {
        public String errorMessage = "Unknown error";
        public boolean success;

        public VoicemailDelete(String errorMessage) {
            super();
            this.errorMessage = errorMessage;
        }

        public VoicemailDelete(boolean success) {
            super();
            this.success = success;
        }

    }

    public static class VoicemailDeleted {
    }

    /**
     * Result for one voicemail file: error stays null with the one-argument constructor. The
     * two-argument form sets both the file name and the error.
     */
    public static class VoicemailFile {
        String fileName;
        String error;

        public VoicemailFile(String fileName) {
            super();
            this.fileName = fileName;
        }

        public VoicemailFile(String fileName, String error) {
            super();
            this.error = error;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public String toString() {
            return "VoicemailFileEvent [fileName=" + fileName + ", error=" + error + "]";
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

    }

    /**
     * The field name says "new", but it holds whatever list is passed in, by reference.
     */
    public static class VoicemailListFetched {
        public List<Voicemail> newVoicemailList;

        public VoicemailListFetched(List<Voicemail> voicemailList) {
            this.newVoicemailList = voicemailList;
        }

    }

    public static class VoicemailMoved {
    }

    /**
     * Message counts for one mailbox; the numbers are stored as given, with no range check.
     */
    public static class VoicemailWaiting extends PwEvent {
        public String mailbox;
        public int newMessages;
        public int oldMessages;

        public VoicemailWaiting(String mailbox, int newMessages, int oldMessages) {
            this.mailbox = mailbox;
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }

        @Override
        public String toString() {
            return "VoicemailWaiting [mailbox=" + mailbox + ", newMessages=" + newMessages + ", oldMessages="
                    + oldMessages + "]";
        }
    }

    /**
     * Caller ID state for an extension, kept as a raw status string.
     */
    public static class BlockCallerIdEvent extends PwEvent {
        public String extension;
        public String status;

        public BlockCallerIdEvent(String extension, String status) {
            this.extension = extension;
            this.status = status;
        }
    }

    /**
     * Adds nothing to its parent and differs only by type. Because of Java subtyping, an
     * instanceof BlockCallerIdEvent check also matches this class, so code that must tell the two
     * apart has to test for the subclass first.
     */
    public static class BlockCallerIdForNextCallEvent extends BlockCallerIdEvent {
        public BlockCallerIdForNextCallEvent(String extension, String status) {
            super(extension, status);
        }
    }

    public static class CallForwardingEvent extends PwEvent {
        public String extension;
        public String status;

        public CallForwardingEvent(String extension, String status) {
            this.extension = extension;
            this.status = status;
        }
    }

    /**
     * The one-argument constructor leaves number null, so a forwarding target is only present with
     * the two-argument form.
     */
    public static class SetCallForwardingEnabled {

        public boolean enabled;
        public String number;

        public SetCallForwardingEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public SetCallForwardingEnabled(boolean enabled, String number) {
            this.enabled = enabled;
            this.number = number;
        }
    }

    public static class CallForwardingSettingsUpdated {
        public boolean success;
        public String errorMessage;

        /**
         * Returns this so the call can chain on construction; it does not clear an earlier
         * errorMessage. For example, new CallForwardingSettingsUpdated().setError("x") gives
         * success false and errorMessage "x".
         */
        public CallForwardingSettingsUpdated setSuccessful() {
            this.success = true;
            return this;
        }

        public CallForwardingSettingsUpdated setError(String errorMessage) {
            this.success = false;
            this.errorMessage = errorMessage;
            return this;
        }
    }

    /**
     * Same builder pattern as CallForwardingSettingsUpdated: setSuccessful and setError each set
     * success and return the instance.
     */
    public static class CallerIdSettingsUpdated {
        public boolean success;
        public String errorMessage;

        public CallerIdSettingsUpdated setSuccessful() {
            this.success = true;
            return this;
        }

        public CallerIdSettingsUpdated setError(String errorMessage) {
            this.success = false;
            this.errorMessage = errorMessage;
            return this;
        }
    }

    public static class Reload extends PwEvent {

    }

    public static class RefreshHints {
    }

    /**
     * Empty common base, so code can accept any of its subclasses through one type; many classes
     * in this file do not extend it.
     */
    public static class PwEvent {
    }
}
