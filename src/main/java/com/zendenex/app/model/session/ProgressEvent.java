/*
 * Kinds of playback progress event; PlaybackProgressInfo's constructor sets its EventName to
 * StateChange by default.
 */
package com.zendenex.app.model.session;

public enum ProgressEvent {
    TimeUpdate, Pause, Unpause, VolumeChange, RepeatModeChange, AudioTrackChange, SubtitleTrackChange, PlaylistItemMove, PlaylistItemRemove, PlaylistItemAdd, QualityChange, StateChange, SubtitleOffsetChange, PlaybackRateChange, ShuffleChange
}
