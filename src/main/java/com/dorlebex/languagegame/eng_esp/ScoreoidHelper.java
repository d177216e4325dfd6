package com.dorlebex.languagegame.eng_esp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 
 * A helper class that abstracts the Scoreoid API. Use static methods from this
 * class to call the Scoreoid API.
 * 
 */
public final class ScoreoidHelper {
  // HTTP Parameters
  public static final String KEY_USER_NAME = "username";
  public static final String KEY_NICK_NAME = "first_name";
  public static final String KEY_SORT_BY_NAME = "order_by";
  /**
   * Paired with KEY_SORT_ORDER_VALUE: score descending, then date descending as the tiebreak. The
   * "2" values sort by score alone.
   */
  public static final String KEY_SORT_BY_VALUE = "score,date";
  public static final String KEY_SORT_BY_VALUE2 = "score";
  public static final String KEY_SORT_ORDER_NAME = "order";
  public static final String KEY_SORT_ORDER_VALUE = "desc,desc";
  public static final String KEY_SORT_ORDER_VALUE2 = "desc";
  public static final String KEY_LIMIT = "limit";
  public static final String KEY_SCORE = "score";
  public static final String KEY_UPDATE_FIELD_NAME = "field";
  /**
   * The update target is the same field that KEY_NICK_NAME sets at creation.
   */
  public static final String KEY_UPDATE_FIELD_VALUE = "first_name";
  public static final String KEY_UPDATE_VALUE_NAME = "value";
  public static final String KEY_GAME_LEVEL = "difficulty";
  public static final String API_KEY_NAME = "api_key";
  public static final String GAME_ID_NAME = "game_id";
  public static final String RESPONSE_NAME = "response";
  public static final String RESPONSE_VALUE = "JSON";

  // HTTP Status Codes
  private static final int OK_RESPONSE_STATUS_CODE = 200;
  public static final String OK_REASON_PHRASE = "OK";

  // Scoreoid API Endpoints
  public static final String SCOREOID_API_CREATE_USER = "http://api.scoreoid.com/v1/createPlayer";
  public static final String SCOREOID_API_EDIT_USER = "http://api.scoreoid.com/v1/updatePlayerField";
  public static final String SCOREOID_API_GET_SCORES = "http://api.scoreoid.com/v1/getBestScores";
  public static final String SCOREOID_API_GET_RANK = "http://api.scoreoid.com/v1/getPlayerRank";
  public static final String SCOREOID_API_SUBMIT_SCORE = "http://api.scoreoid.com/v1/createScore";

  /**
   * Only static methods, so the class is never instantiated.
   */
  private ScoreoidHelper() {
    super();
  }

  /**
   * Gets a new List<NameValuePair> that already contains three NameValuePairs
   * with API Key, Game Id and response format of the application.
   * 
   * @return A list of API Key, Game Id and response format for Scoreoid.
   */
  public static List<NameValuePair> getDefaultNameValueList() {    
    // A fresh list on every call, so callers can add their own parameters without affecting other
    // calls.
    List<NameValuePair> nameValueList = new ArrayList<NameValuePair>();

    nameValueList.add(new BasicNameValuePair(API_KEY_NAME, "YOUR_SCOREOID_API_KEY"));
    nameValueList.add(new BasicNameValuePair(GAME_ID_NAME, "YOUR_SCOREOID_GAME_ID"));
    nameValueList.add(new BasicNameValuePair(RESPONSE_NAME, RESPONSE_VALUE));

    return nameValueList;
  }

  /**
   * Calls a Scoreoid API method using given API endpoint providing additional
   * NameValuePairs is such required by the method.
   * 
   * @param httpClient
   *          The http client to use in this call.
   * @param apiEndpoint
   *          The API endpoint to call.
   * @param nameValueList
   *          The list of NamValuePairs to send along the call.
   * @return The JSON string response.
   * @throws java.io.IOException
   *           In case of difficulty with the HTTP connection.
   */
  public static String callScoreoidMethod(HttpClient httpClient,
      String apiEndpoint, List<NameValuePair> nameValueList) throws IOException {
    HttpPost httpPost = new HttpPost(apiEndpoint);

    // A non-null list is sent as given, so it needs the api key, game id and response entries
    // itself. Building it from getDefaultNameValueList does that.
    if (nameValueList != null) {
      httpPost.setEntity(new UrlEncodedFormEntity(nameValueList,
          HTTP.UTF_8));
    } else {
      httpPost.setEntity(new UrlEncodedFormEntity(getDefaultNameValueList(),
          HTTP.UTF_8));
    }

    HttpResponse response = httpClient.execute(httpPost);

    // Both the reason phrase and the status code must match. A 200 with any phrase other than "OK"
    // is also rejected as an IOException.
    if (!(OK_REASON_PHRASE.equals(response.getStatusLine().getReasonPhrase()))) {
      EntityUtils.consume(response.getEntity()); // releases the connection for the next call
      throw new IOException("Invalid reason phrase.");
    }
    
    if (!(response.getStatusLine().getStatusCode() == OK_RESPONSE_STATUS_CODE)) {
      EntityUtils.consume(response.getEntity());
      throw new IOException("Invalid status code (" + response.getStatusLine().getStatusCode() + ").");
    }

    // Only reached on success. The entity is read to the end here.
    return convertStreamToString(response.getEntity().getContent());
  }

  /**
   * Converts an InputStream to a String with proper encoding for the response.
   * 
   * @param inputStream
   *          The input stream to convert.
   * @return The JSON string response.
   * @throws java.io.IOException
   *           In case of difficulty with the converstion operation.
   */
  public static String convertStreamToString(InputStream inputStream)
      throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        inputStream, "UTF-8"));
    StringBuilder sb = new StringBuilder();
    String line = reader.readLine();

    while (line != null) {
      // Every line gets a trailing "\n", so line endings are normalised. For example, "a\r\nb"
      // becomes "a\nb\n", and an empty body gives "".
      sb.append(line).append("\n");
      line = reader.readLine();
    }

    return sb.toString();
  }
}
