/*
 * Records a named network event as a traffic record of type 1, keeping a name, a category taken
 * from the uri argument, an optional detail and a lazily created tag list. Construction ends by
 * registering the event with the FrameMessage singleton.
 */
package com.welvilio.event;

import com.welvilio.stream.TrafficRecord;
import com.welvilio.message.FrameMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NetworkEvent extends TrafficRecord {

	private String name = null;
	private String category = null;

	private String detail = null;
	private List<String> tags;

	public NetworkEvent(long eventID, long startTime, long endTime,
			String name, String uri, int level) {
		super((short) 1, eventID, startTime, endTime);
		this.name = name;
		this.category = uri;
		// One level value sets both the error code and the result code.
		setErrorCode(level);
		setResultCode(level);
		FrameMessage.getInstance().register(this);
	}

	public final String getName() {
		return name;
	}

	public final String getCategory() {
		return category;
	}

	/**
	 * The capture-clock start of the lookup, in microseconds.
	 */
	public final Long getMonitorTime() {
		return Long.valueOf(getBaseTime());
	}

	public final long getEndTimeUs() {
		return getStartTimeUs() + getDurationUs();
	}

	public final void setDetail(String detail) {
		this.detail = detail;
	}

	private String getDetail() {
		return detail;
	}

	private void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * Null or empty input leaves existing tags untouched; otherwise the list's contents are
	 * replaced by the array's elements.
	 */
	public final void replaceTags(String[] tags) {

		if (tags == null || tags.length == 0) {
			return;
		}

		if (this.tags == null) {
			this.tags = new ArrayList<String>(tags.length);
		}

		this.tags.clear();
		this.tags.addAll(Arrays.asList(tags));

	}

	public final List<String> getTags() {

		// Returns the stored list itself, so changes made through it change this event's tags.
		if (tags == null) {
			tags = new ArrayList<String>();
		}

		return tags;
	}
}
