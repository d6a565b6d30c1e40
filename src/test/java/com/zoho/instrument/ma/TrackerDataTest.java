/*
 * Checks that TrackerDataStore merges equal features into one entry with a count before handing a
 * batch to the recording client, so two "export" events and one "import" arrive as export 2,
 * import 1.
 */
package com.zoho.instrument.ma;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.RecordingClient;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TrackerDataTest {

	@Test
	void equalFeaturesCollapseIntoOneCountedEntryOfTheBatch() throws Exception {
		// The recording client is set up first so it captures the batches the store sends.
		RecordingClient client = RecordingClient.setFor(MetricHolder.MetricHolderType.FEATURE_TRACKER);
		TrackerDataStore.initialize();
		TrackerDataStore.addTrackerData(new TrackerData("export"));
		TrackerDataStore.addTrackerData(new TrackerData("export"));
		TrackerDataStore.addTrackerData(new TrackerData("import"));
		TrackerDataStore.TrackerDataContent batch = (TrackerDataStore.TrackerDataContent) client.next(30);
		// Each entry is turned into its map and keyed by feature name, with its count as the
		// value.
		Map<Object, Object> counts = batch.getTrackerData().stream().map(TrackerData::asMap)
				.collect(Collectors.toMap(map -> map.get(TrackerData.TrackerDataMarshallerUtil.NAME), map -> map.get(TrackerData.TrackerDataMarshallerUtil.COUNT)));
		assertEquals(Map.of("export", 2, "import", 1), counts);
	}
}
