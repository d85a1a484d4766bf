/*
 * Presents a non-empty array of tags as one TAG_GROUP event, timed by the first tag in the array.
 * It parcels the tags as a Parcelable array and rebuilds them with the Tag class loader.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import com.cogi.mobile.R;

/**
 * A group of tags treated as a single event.
 *
 */
public class TagGroupEvent implements Event {
	public static final int serialVersionUID = 1;
	public static final Parcelable.Creator<TagGroupEvent> CREATOR = new Parcelable.Creator<TagGroupEvent>() {

		@Override
		public TagGroupEvent createFromParcel(Parcel source) {
			final Parcelable[] parcelables = source.readParcelableArray(Tag.class.getClassLoader());
			// readParcelableArray yields a Parcelable[]. Copying into Tag[].class gives an array
			// whose runtime type is Tag[], which the constructor needs; a non-Tag element would
			// raise ArrayStoreException.
			final Tag[] tags = Arrays.copyOf(parcelables, parcelables.length, Tag[].class);
			return new TagGroupEvent(tags);
		}

		@Override
		public TagGroupEvent[] newArray(int size) {
			return new TagGroupEvent[size];
		}
	};

	private final Tag[] tags;

	public TagGroupEvent(Tag[] tags) {
		super();
		// Only an empty array is rejected, so a group of one tag is accepted.
		if (tags.length < 1) {
			throw new IllegalArgumentException("TagGroupEvent constructor requires array of tags with length > 1");
		}
		// The caller's array is kept as is, and getTags returns that same array.
		this.tags = tags;
	}

	@Override
	public long getEventTime() {
		// Return the time of the first tag in the group
		return tags[0].getEventTime();
	}

	@Override
	public Event.Type getEventType() {
		return Event.Type.TAG_GROUP;
	}

	@Override
	public String getEventTitle(Context context) {
		return context.getResources().getString(R.string.tags_title);
	}

	public Tag[] getTags() {
		return tags;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(tags, flags);
	}

}
