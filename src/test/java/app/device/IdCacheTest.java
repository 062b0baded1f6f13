/*
 * Tests of IdCache. update keeps only id sets whose signatures and checksum verify the way
 * ReportServerStandIn.signedIds produces them, and it merges each accepted set into the one held.
 * save, load and delete round-trip the cache file, and StoreFactory returns the instance it
 * loaded.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCacheTest {
  private final Context context = TestSupport.app();

  /**
   * Builds a one-entry id set signed the way the server signs it, so update should accept it
   * unchanged.
   */
  private static IdInfo signed(String name, String identity) {
    return ReportServerStandIn.signedIds(Collections.singletonMap(name, identity));
  }

  @Test
  public void updateAcceptsSignedIdsAndRefusesChangedOnes() {
    IdCache cache = new IdCache(context);

    IdInfo changedIdentity = signed("uid", "u-1");
    // Changing the identity after signing leaves the old signature and checksum in place, so
    // update must refuse the set and the cache stays empty.
    changedIdentity.getEntries().get("uid").setIdentity("u-2");
    cache.update(changedIdentity);
    assertNull(cache.get());

    IdInfo changedSignature = signed("uid", "u-1");
    IdEntry entry = changedSignature.getEntries().get("uid");
    String signature = entry.getSignature();
    // Changes the signature's first character ("0…" becomes "1…", anything else becomes "0…") and
    // then recomputes the checksum. That leaves only the entry's signature check to reject it.
    entry.setSignature((signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1));
    changedSignature.setChecksum(cache.computeDigest(changedSignature));
    cache.update(changedSignature);
    assertNull(cache.get());

    cache.update(signed("uid", "u-1"));
    assertEquals("u-1", cache.get().getEntries().get("uid").getIdentity());
  }

  @Test
  public void updateMergesAndAnEntryWithoutIdentityRemovesItsName() {
    IdCache cache = new IdCache(context);
    Map<String, String> first = new HashMap<String, String>();
    first.put("uid", "u-1");
    first.put("old", "o-1");
    cache.update(ReportServerStandIn.signedIds(first));

    Map<String, String> second = new HashMap<String, String>();
    second.put("new", "n-1");
    // A null identity marks "old" for removal during the merge.
    second.put("old", null);
    IdInfo update = ReportServerStandIn.signedIds(second);
    // The history is changed after signing, so the checksum is recomputed with the cache's own
    // digest to keep the update acceptable.
    update.setHistory(3);
    update.setChecksum(cache.computeDigest(update));
    cache.update(update);

    Map<String, IdEntry> entries = cache.get().getEntries();
    assertEquals("u-1", entries.get("uid").getIdentity());
    assertEquals("n-1", entries.get("new").getIdentity());
    assertFalse(entries.containsKey("old"));
    assertEquals(3, cache.get().getHistory());
    // After the merge, the stored checksum equals a digest of the merged result.
    assertEquals(cache.computeDigest(cache.get()), cache.get().getChecksum());
  }

  @Test
  public void saveLoadAndDeleteTheCacheFile() {
    IdCache cache = new IdCache(context);
    cache.update(signed("uid", "u-1"));
    cache.save();

    // StoreFactory loads from the file that save wrote, and a second call with the same context
    // returns the same instance.
    IdCache loaded = StoreFactory.create(context);
    assertEquals("u-1", loaded.get().getEntries().get("uid").getIdentity());
    assertEquals(cache.get().getChecksum(), loaded.get().getChecksum());
    assertSame(loaded, StoreFactory.create(context));

    // delete removes the file, so a fresh cache that loads afterwards holds nothing.
    assertTrue(cache.delete());
    IdCache afterDelete = new IdCache(context);
    afterDelete.load();
    assertNull(afterDelete.get());
  }
}
