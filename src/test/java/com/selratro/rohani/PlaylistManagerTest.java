/*
 * Tests PlaylistManager by calling onHandleIntent directly on one instance and reading the last
 * local broadcast it produced. setUp registers a host for the manager's five result actions,
 * clears the statically held loaded playlist, and writes morning.json with a timestamp an hour old
 * so that age limits can be tested. The static checks isLoading, isSaving and isExpanding are
 * compared against the STATUS string kept in the manager's preferences.
 */
package com.selratro.rohani;

import static com.selratro.rohani.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private AndroidHost host;
	private PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
			ACTION_PLAYLIST_SAVED, ACTION_ERROR);
		// The service is created but not started; handle calls onHandleIntent on this one
		// instance, so state such as a cancel stays in effect between calls.
		manager = host.create(PlaylistManager.class);
		// The loaded playlist is held statically, so a value left by an earlier test would carry
		// into this one.
		setLoadedPlaylist(null);
		// A playlist file as a person writes it, saved an hour ago.
		writeFile("morning.json", "{\"id\": \"p1\", \"name\": \"morning\", \"title\": \"Morning\", \"timestamp\": "
			+ (System.currentTimeMillis() - 3600000L) + ", \"tracks\": [{\"file\": \"intro.mp3\", \"title\": \"Intro\","
			+ " \"description\": \"Opening\", \"type\": \"audio\"}]}");
	}

	@After
	public void tearDown() {
		host.finish();
	}

	private void writeFile(String name, String text) throws Exception {
		try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs the intent as the service's worker thread does, and returns the broadcast it gave.
	 */
	private Intent handle(Intent intent) {
		// Cleared first, so the last entry is what this intent produced; if nothing was broadcast,
		// get(-1) throws.
		host.broadcasts.clear();
		manager.onHandleIntent(intent);
		// Delivers local broadcasts posted to the main looper, and any work that follows them.
		host.runUntilIdle();
		return host.broadcasts.get(host.broadcasts.size() - 1);
	}

	private Intent load(String name) {
		return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, name);
	}

	private Intent expand() {
		return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	/**
	 * The preferences where the manager keeps its STATUS value, read by the busy checks.
	 */
	private SharedPreferences stored() {
		return host.app.getSharedPreferences("com.selratro.rohani.Audioplayer_1591650648_1b48029170.PlaylistManager",
			Context.MODE_PRIVATE);
	}

	@Test
	public void loadGivesThePlaylistOrSaysWhyNot() throws Exception {
		Intent loaded = handle(load("morning.json"));
		assertEquals(ACTION_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist list = getLoadedPlaylist();
		assertEquals("Morning", list.title);
		assertEquals("Intro", list.tracks.get(0).title);
		assertEquals("audio", list.tracks.get(0).trackType);
		// A successful load leaves FRESH stored.
		assertEquals("FRESH", stored().getString("STATUS", ""));

		Intent missing = handle(load("absent.json"));
		assertEquals(ACTION_PLAYLIST_NOT_LOADED, missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

		// morning.json is an hour old, well past a one-minute limit, so the load reports STALE.
		Intent stale = handle(load("morning.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
		assertEquals(ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

		writeFile("broken.json", "not a playlist");
		Intent broken = handle(load("broken.json"));
		assertEquals(ACTION_PLAYLIST_NOT_LOADED, broken.getAction());
		assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA_STATUS));
		// After a failed load, isLoading reports false.
		assertFalse(isLoading(host.app));

		// An empty name gives ACTION_ERROR, not PLAYLIST_NOT_LOADED.
		Intent unnamed = handle(load(""));
		assertEquals(ACTION_ERROR, unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void expandAddsTheArraysTracksAndSaves() throws Exception {
		// Expanding with no playlist loaded is an error.
		Intent nothingLoaded = handle(expand());
		assertEquals(ACTION_ERROR, nothingLoaded.getAction());
		assertEquals("ERROR_EXPANDING", nothingLoaded.getStringExtra(EXTRA_STATUS));

		handle(load("morning.json"));
		// With EXTRA_SAVE_AFTER_EXPANDING, one intent gives PLAYLIST_EXPANDED first and
		// PLAYLIST_SAVED last.
		Intent saved = handle(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "expanded.json"));
		assertEquals(ACTION_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
		assertEquals("p1", host.broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(ACTION_PLAYLIST_SAVED, saved.getAction());
		Playlist list = getLoadedPlaylist();
		assertEquals("Morning", list.title);
		String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
		// The expanded list has exactly as many tracks as playlist_files has entries.
		assertEquals(files.length, list.tracks.size());
		assertEquals(files[1], list.tracks.get(1).file);
		// The expanded playlist is the same object that AudioService.playlist holds.
		assertSame(list, AudioService.playlist);
		String written = new String(Files.readAllBytes(host.app.getFileStreamPath("expanded.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(written.contains(files[1]));
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		handle(load("morning.json"));
		Intent saved = handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "copy.json"));
		assertEquals(ACTION_PLAYLIST_SAVED, saved.getAction());
		// Cleared so that the next result has to come from reading copy.json.
		setLoadedPlaylist(null);
		// The copy's time is its save, so it passes a one-minute age limit that the original fails.
		Intent loaded = handle(load("copy.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
		assertEquals(ACTION_PLAYLIST_LOADED, loaded.getAction());
		Playlist list = getLoadedPlaylist();
		assertEquals("p1", list.id);
		assertEquals("Morning", list.title);
		assertEquals("Opening", list.tracks.get(0).description);
	}

	@Test
	public void cancelledInstanceReportsLaterLoadsCancelled() {
		// A CANCEL start on the same instance makes the later load report CANCELLED_LOADING.
		manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		Intent cancelled = handle(load("morning.json"));
		assertEquals(ACTION_ERROR, cancelled.getAction());
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void busyChecksFollowTheStoredStatus() {
		SharedPreferences prefs = stored();
		// commit writes before it returns, so the checks see the new value; EXPANDING counts as
		// all three states, SAVING only as saving, and LOADING only as loading.
		prefs.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(isLoading(host.app) && isSaving(host.app) && isExpanding(host.app));
		prefs.edit().putString("STATUS", "SAVING").commit();
		assertTrue(isSaving(host.app));
		assertFalse(isLoading(host.app) || isExpanding(host.app));
		prefs.edit().putString("STATUS", "LOADING").commit();
		assertTrue(isLoading(host.app));
		assertFalse(isSaving(host.app) || isExpanding(host.app));
		// A finished load clears every busy check.
		handle(load("morning.json"));
		assertFalse(isLoading(host.app) || isSaving(host.app) || isExpanding(host.app));
	}
}
