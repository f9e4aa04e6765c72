/*
 * Wraps one MirrorsRes and passes each field through unchanged, with no defaults. A null res makes
 * the first getter call throw, and a missing field comes back as null, false or 0.
 */
package com.cybenor.deluxe;

import java.util.List;

// The mirrors config as MainActivity.onEvent receives it through EventBus
public class RestMirrorsEvent {
  private final MirrorsRes _res;

  public RestMirrorsEvent(MirrorsRes res) { _res = res; }

  public String refId() { return _res.refId; }

  public List<String> getMirrors() { return _res.links; }

  public List<String> getExternalLinks() { return _res.externals; }

  public boolean fake() { return _res.fake; }

  public String fakeRunUrl() { return _res.fakeRunUrl; }

  public int version() { return _res.version; }

  public String update() { return _res.update; }
}
