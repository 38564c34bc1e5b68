package com.garletia.anypoint.backoff.session;

import java.util.List;

/**
 * What a run of a polled endpoint saw: how many requests it made and the status codes they got.
 */
public interface SessionMetadata {

  int requests();

  List<Integer> statusCodes();

  int getCount(int statusCode);
}
