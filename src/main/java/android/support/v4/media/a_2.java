/*
 * Serves as the Parcelable.Creator for many parcelable classes at once: the integer passed to the
 * constructor picks which class createFromParcel builds and which array type newArray allocates.
 * Both methods switch on the same codes, 0 to 27, and each code must name the same class in both
 * so that arrays and elements agree; any other code falls back to ParcelableFallback. Most cases
 * hand the parcel to the target class's own constructor, while a few read fields inline, most
 * notably code 1, which turns a framework MediaDescription into a MediaDescriptionCompat.
 */
package android.support.v4.media;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.session.MediaSessionCompat$QueueItem;
import android.support.v4.media.session.MediaSessionCompat$ResultReceiverWrapper;
import android.support.v4.media.session.MediaSessionCompat$Token;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.widget.n_2;
import androidx.appcompat.widget.y0_2;
import androidx.recyclerview.widget.u1_2;
import androidx.recyclerview.widget.v1_2;
import androidx.recyclerview.widget.z_2;
import androidx.versionedparcelable.ParcelImpl;

import app.common.Preconditions;
import app.coroutines.ByteUtils;
import app.entries.ParcelableEntry;
import app.fallback.ParcelableFallback;
import app.items.ParcelableItem;
import app.meta.ParcelableMeta;
import app.records.ParcelableRecord;
import app.state.StateBundle;
import app.state.StateEntry;
import app.state.StateHolder;
import app.state.StateInfo;
import app.state.StateRecord;
import app.state.StateSnapshot;
import app.state.StateToken;

public final class a_2 implements Parcelable.Creator {
    /**
     * Fixed at construction and used to select the branch in both methods below; e.g. 3 yields
     * RatingCompat objects and RatingCompat[] arrays.
     */
    public final int type;

    public a_2(int i) {
        this.type = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0:
                return new MediaBrowserCompat$MediaItem(parcel);
            case 1:
                // MediaDescription.getMediaUri exists only from API level 23, so older platforms
                // get the URI only from the extras.
                boolean supportsMediaUri = Build.VERSION.SDK_INT >= 23;
                // The framework creator reads the description; when it yields null, this case
                // returns null instead of a compat object.
                MediaDescription mediaDescription = (MediaDescription) MediaDescription.CREATOR.createFromParcel(parcel);
                MediaDescriptionCompat mediaDescriptionCompat = null;
                if (mediaDescription != null) {
                    Bundle bundle = null;
                    String mediaId = mediaDescription.getMediaId();
                    CharSequence title = mediaDescription.getTitle();
                    CharSequence subtitle = mediaDescription.getSubtitle();
                    CharSequence description = mediaDescription.getDescription();
                    Bitmap iconBitmap = mediaDescription.getIconBitmap();
                    Uri iconUri = mediaDescription.getIconUri();
                    Bundle extras = mediaDescription.getExtras();
                    Uri uri = null;
                    Uri extrasUri = null;
                    if (extras != null) {
                        // The class loader must be set before getParcelable so the Uri stored
                        // inside the bundle can be unparcelled.
                        extras.setClassLoader(ByteUtils.class.getClassLoader());
                        // The media URI travels in the extras under this key; when present it is
                        // stripped out so callers see only their own extras.
                        extrasUri = (Uri) extras.getParcelable("android.support.v4.media.description.MEDIA_URI");
                        if (extrasUri != null) {
                            // A bundle holding just the URI and the null-bundle flag stands for
                            // originally absent extras, so the compat object gets null; e.g.
                            // {MEDIA_URI, NULL_BUNDLE_FLAG} gives null, while {MEDIA_URI, "k"}
                            // leaves {"k"} after both keys are removed.
                            if (extras.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG") && extras.size() == 2) {
                                extras = null;
                            } else {
                                extras.remove("android.support.v4.media.description.MEDIA_URI");
                                extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG");
                            }
                        }
                        bundle = extras;
                    }
                    // A URI from the extras wins; otherwise the framework field is used on API 23
                    // and up, and on older levels the URI stays null.
                    if (extrasUri != null) {
                        uri = extrasUri;
                    } else if (supportsMediaUri) {
                        uri = mediaDescription.getMediaUri();
                    }
                    mediaDescriptionCompat = new MediaDescriptionCompat(mediaId, title, subtitle, description, iconBitmap, iconUri, bundle, uri);
                    mediaDescriptionCompat.m = mediaDescription;
                }
                return mediaDescriptionCompat;
            case 2:
                return new MediaMetadataCompat(parcel);
            case 3:
                // Reads an int and then a float, in that order, as the two RatingCompat
                // constructor arguments.
                return new RatingCompat(parcel.readInt(), parcel.readFloat());
            case 4:
                return new MediaSessionCompat$QueueItem(parcel);
            case 5:
                return new MediaSessionCompat$ResultReceiverWrapper(parcel);
            case 6:
                // A null class loader makes readParcelable fall back to the default class loader
                // for the nested token.
                return new MediaSessionCompat$Token(parcel.readParcelable(null));
            case 7:
                return new ParcelableVolumeInfo(parcel);
            case 8:
                return new PlaybackStateCompat(parcel);
            case 9:
                return new ParcelableRecord(parcel);
            case 10:
                return new ActivityResult(parcel);
            case 11:
                Preconditions.checkNotNull(parcel, "inParcel");
                // Reads in fixed order: the IntentSender with its own class loader, an Intent that
                // may be null, then two ints passed straight to IntentSenderRequest in the order
                // read.
                Parcelable readParcelable = parcel.readParcelable(IntentSender.class.getClassLoader());
                Preconditions.checkNotNull(readParcelable);
                return new IntentSenderRequest((IntentSender) readParcelable, (Intent) parcel.readParcelable(Intent.class.getClassLoader()), parcel.readInt(), parcel.readInt());
            case 12:
                return new n_2(parcel);
            case 13:
                return new y0_2(parcel);
            case 14:
                return new ParcelableMeta(parcel);
            case 15:
                Preconditions.checkNotNull(parcel, "inParcel");
                return new ParcelableItem(parcel);
            case 16:
                return new StateEntry(parcel);
            case 17:
                return new StateRecord(parcel);
            case 18:
                return new StateSnapshot(parcel);
            case 19:
                return new StateBundle(parcel);
            case 20:
                return new StateHolder(parcel);
            case 21:
                return new StateInfo(parcel);
            case 22:
                return new StateToken(parcel);
            case 23:
                return new z_2(parcel);
            case 24:
                return new u1_2(parcel);
            case 25:
                return new v1_2(parcel);
            case 26:
                return new ParcelImpl(parcel);
            case 27:
                return new ParcelableEntry(parcel);
            // Codes outside 0 to 27 create ParcelableFallback, so an unrecognised code never
            // throws here.
            default:
                return new ParcelableFallback(parcel);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Must stay in step with createFromParcel: the array element type for each code is the
        // class built for the same code there.
        switch (this.type) {
            case 0:
                return new MediaBrowserCompat$MediaItem[i];
            case 1:
                return new MediaDescriptionCompat[i];
            case 2:
                return new MediaMetadataCompat[i];
            case 3:
                return new RatingCompat[i];
            case 4:
                return new MediaSessionCompat$QueueItem[i];
            case 5:
                return new MediaSessionCompat$ResultReceiverWrapper[i];
            case 6:
                return new MediaSessionCompat$Token[i];
            case 7:
                return new ParcelableVolumeInfo[i];
            case 8:
                return new PlaybackStateCompat[i];
            case 9:
                return new ParcelableRecord[i];
            case 10:
                return new ActivityResult[i];
            case 11:
                return new IntentSenderRequest[i];
            case 12:
                return new n_2[i];
            case 13:
                return new y0_2[i];
            case 14:
                return new ParcelableMeta[i];
            case 15:
                return new ParcelableItem[i];
            case 16:
                return new StateEntry[i];
            case 17:
                return new StateRecord[i];
            case 18:
                return new StateSnapshot[i];
            case 19:
                return new StateBundle[i];
            case 20:
                return new StateHolder[i];
            case 21:
                return new StateInfo[i];
            case 22:
                return new StateToken[i];
            case 23:
                return new z_2[i];
            case 24:
                return new u1_2[i];
            case 25:
                return new v1_2[i];
            case 26:
                return new ParcelImpl[i];
            case 27:
                return new ParcelableEntry[i];
            default:
                return new ParcelableFallback[i];
        }
    }
}
