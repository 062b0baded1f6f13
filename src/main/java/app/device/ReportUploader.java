/*
 * Sends a binary report by HTTP POST to each configured endpoint in turn and maps the server's
 * reply to one of three status codes. upload drives postRequest, which builds a new client for
 * each attempt and adds a client-info header that the constructor builds once. The request goes
 * through a fixed proxy only when usesProxy reports a non-Wi-Fi network with matching extra info.
 * A reply body goes to handleResponse, which deserializes it and, on status 1, updates and saves
 * the IdCache. An optional RequestStats listener hears about each attempt's outcome and timing.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.ReportEndpoints;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ReportUploader {
    private final int protocolVersion = 1;

    /**
     * Return values of upload: 1 when no endpoint answered with a body, 2 when the parsed reply
     * has status 1, and 3 for any other reply, parsed or not.
     */
    public static final int STATUS_NETWORK_ERROR = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_REJECTED = 3;

    private Context appContext;
    /**
     * Host and port are used only when usesProxy returns true; the host comes from the first ten
     * entries of encodedTable.
     */
    private String proxyHost = decodeString(0, 10, 6846);
    /**
     * Computed once per instance by buildClientInfo and sent as a header with every request.
     */
    private String clientInfo;
    private int proxyPort = 80;

    private IdCache idCache;
    private RequestStats listener;

    public ReportUploader(Context context) {
        this.appContext = context;
        // handleResponse later stores each accepted reply body in this cache and saves it.
        this.idCache = StoreFactory.create(this.appContext);
        this.clientInfo = buildClientInfo(this.appContext);
    }

    /**
     * Optional: every callback site checks for null, so leaving it unset only skips the
     * statistics.
     */
    public void setListener(RequestStats listener) {
        this.listener = listener;
    }

    /**
     * Endpoints are tried in array order, stopping at the first one that returns a body. Each
     * failed endpoint fires recordFailure and the successful one fires recordSuccess. If every
     * endpoint fails, or the list is empty, the result is STATUS_NETWORK_ERROR; otherwise
     * handleResponse decides.
     */
    public int upload(byte[] payload) {
        byte[] responseBody = null;

        for (int i = 0; i < ReportEndpoints.urls.length; i++) {
            responseBody = postRequest(payload, ReportEndpoints.urls[i]);

            if (responseBody != null) {
                if (listener != null) {
                    listener.recordSuccess();
                }

                break;
            } else {
                if (listener != null) {
                    listener.recordFailure();
                }
            }
        }

        // responseBody keeps the last attempt's result, so it is non-null only when the loop broke
        // on a success.
        if (responseBody == null) {
            return STATUS_NETWORK_ERROR;
        } else {
            return handleResponse(responseBody);
        }
    }

    /**
     * Returns true only when the app holds the permission named by the decoded string, an active
     * network exists and is not Wi-Fi, and its extra info equals one of three decoded values. A
     * missing permission, no active network, null extra info or any caught exception gives false.
     */
    private boolean usesProxy() {
        PackageManager pkgManager = this.appContext.getPackageManager();
        String pkgName = this.appContext.getPackageName();
        boolean hasPermission = (PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(
                decodeString(29, 68, 2718), pkgName));

        if (!hasPermission) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) this.appContext.getSystemService(decodeString(68, 80, 4409));
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                int type = ni.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    return false;
                } else {
                    String extra = ni.getExtraInfo();
                    if (extra != null) {
                        return extra.equals(decodeString(80, 85, 7899)) ||
                                extra.equals(decodeString(85, 90, 8616)) ||
                                extra.equals(decodeString(90, 96, 9574));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the response body of one POST, or null for a non-200 status, a 200 without an
     * entity, or a protocol or I/O failure; other exceptions propagate. The connection manager is
     * shut down in every case, including the returns inside the try.
     */
    private byte[] postRequest(byte[] data, String targetUrl) {
        String tag = decodeString(96, 109, 243);

        HttpPost request = new HttpPost(targetUrl);

        BasicHttpParams httpParams = new BasicHttpParams();
        // Connecting may take up to 10000 ms and each socket read up to 30000 ms before an
        // IOException ends the attempt.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

        HttpClient httpClient = new DefaultHttpClient(httpParams);

        request.addHeader(decodeString(109, 120, 4388), this.clientInfo);
        request.addHeader(decodeString(120, 128, 4547), decodeString(128, 136, 142));

        try {
            if (usesProxy()) {
                HttpHost proxy = new HttpHost(this.proxyHost, this.proxyPort);
                // The proxy is set on this attempt's own client parameters, so it affects only
                // this request.
                httpClient.getParams().setParameter(decodeString(136, 160, 7499), proxy);
            }

            // The entity length is the payload length, so a 2048-byte report is sent with exactly
            // that content length.
            InputStreamEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);
            request.setEntity(requestEntity);

            // markStart and markEnd bracket only execute; if execute throws, markEnd is not called
            // for that attempt.
            if (listener != null) {
                listener.markStart();
            }

            HttpResponse response = httpClient.execute(request);

            if (listener != null) {
                listener.markEnd();
            }

            int statusCode = response.getStatusLine().getStatusCode();
            Logger.info(tag, decodeString(160, 174, 3794) + statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                Logger.info(tag, decodeString(174, 190, 6479) + targetUrl);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    InputStream content = responseEntity.getContent();
                    try {
                        // The stream is closed in this finally even if reading fails, and the
                        // outer finally still shuts the client down.
                        return StringUtils.readBytes(content);
                    } finally {
                        StringUtils.closeQuietly(content);
                    }
                }
            }

            return null;

        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it must be caught first; both cases
            // log and fall through to return null.
            Logger.error(tag, decodeString(225, 272, 5275), e);
        } catch (IOException e) {
            Logger.error(tag, decodeString(190, 225, 9751), e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Builds a prefix of two decoded pieces, each followed by one of two separators. It then
     * appends a URL-encoded block of device identifier, version name, device model, OS release and
     * a hex digest of the app key, joined alternately by those separators. The block is appended
     * only after encoding succeeds, so if any step throws, only the prefix is returned.
     */
    private String buildClientInfo(Context context) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(decodeString(10, 17, 6782));

        String pairSep = decodeString(17, 18, 5004);
        buffer.append(pairSep);

        buffer.append(decodeString(18, 23, 3538));
        String sep = decodeString(23, 24, 9580);
        buffer.append(sep);

        try {
            StringBuffer headerValue = new StringBuffer();
            headerValue.append(DeviceInfo.getDeviceIdentifier(context));
            headerValue.append(pairSep);
            headerValue.append(DeviceInfo.getVersionName(context));
            headerValue.append(sep);
            headerValue.append(Build.MODEL);
            headerValue.append(pairSep);
            headerValue.append(Build.VERSION.RELEASE);
            headerValue.append(sep);
            headerValue.append(StringUtils.digestHex(AnalyticsConfig.getAppkey(context)));

            // The encoding name given to URLEncoder is also decoded from the table; an unsupported
            // name lands in the catch below.
            buffer.append(URLEncoder.encode(headerValue.toString(), decodeString(24, 29, 6187)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    /**
     * Deserializes the reply into a ParsedResponse with a compact-protocol Deserializer. Status 1
     * stores the body in idCache and saves it before the message is logged. An exception in the
     * try is printed, and the status is then read as it stands in parsed, so a reply that fails
     * before its status is set is mapped by whatever value ParsedResponse starts with.
     */
    private int handleResponse(byte[] responseData) {
        ParsedResponse parsed = new ParsedResponse();
        Deserializer parser = new Deserializer(new CompactProtocol.Factory());

        try {
            parser.deserialize(parsed, responseData);

            if (parsed.status == 1) {
                // update runs before save, so the saved state includes this reply's body; if
                // either throws, the log line is skipped, but status 1 still yields
                // STATUS_SUCCESS.
                this.idCache.update(parsed.getBody());
                this.idCache.save();
            }

            Logger.info(decodeString(272, 285, 2978), decodeString(285, 294, 1190) + parsed.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (parsed.status == 1) {
            return STATUS_SUCCESS;
        } else {
            return STATUS_REJECTED;
        }
    }

    /**
     * Encoded character data read only through decodeString; each call uses its own index range
     * and key.
     */
    private static short[] encodedTable = new short[]{
            6799, 6798, 6800, 6798, 6800,
            6798, 6800, 6799, 6793, 6796,
            6719, 6672, 6682, 6668, 6673,
            6679, 6682, 5027, 3559, 3580,
            3552, 3580, 3558, 9548, 6270,
            6271, 6253, 6150, 6163, 2815,
            2800, 2810, 2796, 2801, 2807,
            2810, 2736, 2798, 2811, 2796,
            2803, 2807, 2797, 2797, 2807,
            2801, 2800, 2736, 2783, 2781,
            2781, 2779, 2765, 2765, 2753,
            2768, 2779, 2762, 2761, 2769,
            2764, 2773, 2753, 2765, 2762,
            2783, 2762, 2779, 4442, 4438,
            4439, 4439, 4444, 4442, 4429,
            4432, 4431, 4432, 4429, 4416,
            7864, 7862, 7852, 7866, 7851,
            8603, 8655, 8671, 8649, 8664,
            9491, 9480, 9487, 9489, 9479,
            9494, 190, 156, 145, 144,
            159, 154, 144, 152, 178,
            148, 150, 157, 135, 4476,
            4361, 4465, 4425, 4417, 4426,
            4419, 4361, 4471, 4416, 4431,
            4494, 4528, 4516, 4590, 4503,
            4538, 4531, 4518, 235, 224,
            248, 235, 226, 225, 254,
            235, 7459, 7487, 7487, 7483,
            7525, 7481, 7460, 7486, 7487,
            7470, 7525, 7471, 7470, 7469,
            7466, 7486, 7463, 7487, 7526,
            7483, 7481, 7460, 7475, 7474,
            3745, 3750, 3763, 3750, 3751,
            3745, 3826, 3761, 3773, 3766,
            3767, 3826, 3816, 3826, 6428,
            6442, 6433, 6459, 6511, 6434,
            6442, 6460, 6460, 6446, 6440,
            6442, 6511, 6459, 6432, 6511,
            9822, 9816, 9810, 9839, 9844,
            9842, 9831, 9827, 9854, 9848,
            9849, 9787, 9809, 9846, 9854,
            9851, 9842, 9843, 9783, 9827,
            9848, 9783, 9828, 9842, 9849,
            9843, 9783, 9850, 9842, 9828,
            9828, 9846, 9840, 9842, 9785,
            5336, 5367, 5362, 5374, 5365,
            5359, 5323, 5353, 5364, 5359,
            5364, 5368, 5364, 5367, 5342,
            5347, 5368, 5374, 5355, 5359,
            5362, 5364, 5365, 5303, 5341,
            5370, 5362, 5367, 5374, 5375,
            5307, 5359, 5364, 5307, 5352,
            5374, 5365, 5375, 5307, 5366,
            5374, 5352, 5352, 5370, 5372,
            5374, 5301, 3055, 3021, 3008,
            3009, 3022, 3019, 3009, 3017,
            3043, 3013, 3015, 3020, 3030,
            1237, 1219, 1224, 1218, 1158,
            1226, 1225, 1217, 1180
    };

    /**
     * Same scheme as in PreferenceHelper, but over this class's table: char i is
     * encodedTable[start + i] XOR key, giving end - start chars.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (ReportUploader.encodedTable[start + i] ^ key);
        }
        return new String(chars);
    }

}
