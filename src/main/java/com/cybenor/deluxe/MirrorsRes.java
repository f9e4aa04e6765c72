package com.cybenor.deluxe;

import java.util.List;

class MirrorsRes {
  List<String> links;
  List<String> externals;
  boolean fake;
  String fakeRunUrl;
  int version;
  String update;
  String refId;
}
