/*
 * Talks to a remote sync service over HTTP. Each service method is a path segment added under a
 * base Uri. startMobileTransaction must run first: it stores the ESN, device tag, token and index
 * that later calls send or use as decryption input, and ensureTokenExists enforces this for most
 * methods. Each request goes through performGet or performPost, then createConnection and
 * completeRequest, which returns a TrackableInputStream that reports progress to the listener. The
 * body is usually base64-decoded by XmlParser.getBinaryFromXml, checked for a Status element by
 * parseMmsResult, and then decrypted or hex-decoded, with failures raised as MmsException or its
 * subclasses.
 */
package com.valrelio.sync.mms;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valrelio.sync.mms.parsing.FavoritesDownloadInfo;
import com.valrelio.sync.mms.parsing.MapPackInfo;
import com.valrelio.sync.mms.parsing.PendingSyncInfo;
import com.valrelio.sync.mms.parsing.UpdateDeviceInfo;
import com.valrelio.sync.progress.ProgressListener;
import com.valrelio.sync.progress.ProgressTrackable;
import com.valrelio.sync.synchronize.Errors;
import com.valrelio.sync.utils.Culture;
import com.valrelio.sync.utils.UrlHelper;
import com.valrelio.sync.utils.diagnostics.FileSaver;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class MmsService implements ProgressTrackable {
    /**
     * Read timeout in milliseconds (three minutes) for performGet and performPost when no timeout
     * is passed; downloadBigFile uses the shorter DOWNLOAD_UPDATE_TIMEOUT instead.
     */
    public static final int TIMEOUT_READ = 180000;
    public static final String DATA_TAG_LOGS = "logdata";
    public static final String DATA_TAG_PREFERENCE = "preferencedata";
    public static final String DATA_TAG_ROUND = "rounddata";
    public static final String DATA_TAG_USER_COURSE = "usercoursedata";
    /**
     * getMembershipData compares mDeviceTag against TOUCH1.0 and SX500 to choose plain base64
     * reading over readDataSmart.
     */
    public static final String DEVICE_TAG_TOUCH = "TOUCH1.0";
    public static final String DEVICE_TAG_SX500 = "SX500";
    public static final String DEVICE_TAG_LINX = "CGT1.0";
    private static final String LOG_TAG = MmsService.class.getSimpleName();
    private static final String ENCODING = "UTF-8";
    /**
     * Sixty seconds, used only for downloadBigFile.
     */
    private static final int DOWNLOAD_UPDATE_TIMEOUT = 60000;
    /**
     * Root for every service call; getMethodUri builds a fresh builder from it on each call, so
     * the stored Uri is never altered.
     */
    private final Uri mBaseUri;
    /**
     * Null means no open transaction; clearMmsToken resets it to null. When set, it is sent as
     * securityToken in queries and post bodies.
     */
    private String mMmsToken;
    /**
     * Parsed from the start response; getDynamicData passes only its low byte to
     * DataConversions.decrypt.
     */
    private int mMMSIndex;
    /**
     * Set by startMobileTransaction before its request is sent; prefixed to upload data formats
     * and read by getMembershipData.
     */
    private String mDeviceTag;
    /**
     * May be null, in which case progress is computed but not reported.
     */
    private ProgressListener mProgressListener;

    /**
     * Passed as the key argument to DataConversions.decrypt for the start, favorites, preloads and
     * dynamic data responses.
     */
    private String mEsn;

    /**
     * Information about membership
     */
    private MembershipRequestMetaInfo mMembershipRequestMetaInfo = new MembershipRequestMetaInfo(0, null);

    public MmsService(Uri baseUri) {
        mBaseUri = baseUri;
    }

    /**
     * Sends the ESNs joined by commas together with the customer id. An empty collection is
     * rejected before any request is made. The base64 payload is then decrypted and one
     * PendingSyncInfo is read per ESN.
     */
    public List<PendingSyncInfo> getPendingSyncInfo(Collection<String> esns, int customerID) throws MmsException {
        if (esns.isEmpty()) {
            throw new IllegalArgumentException("esns.isEmpty() == true");
        }

        Uri.Builder b = getMethodUri("GetPendingSyncInfo");
        b.appendQueryParameter("ESNs", listToString(esns));
        b.appendQueryParameter("customerId", Integer.toString(customerID));

        byte[] data;
        try {
            XmlParser xml = new XmlParser(performGet(b.build()));
            data = xml.getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Cannot read PendingSyncInfo from server", e);
        }

        // Unlike the other decrypt calls here, no ESN or key is passed. Failures reading the outer
        // response are wrapped above together with their cause.
        String decryptedXml = new String(DataConversions.decrypt(data));
        try {
            Timber.tag(LOG_TAG).i("Pending sync data xml: %s", decryptedXml);
            XmlParser x = new XmlParser(decryptedXml);

            List<PendingSyncInfo> result = new ArrayList<>();
            // Every PendingSyncInfo is built from the same parser x, one per ESN, so the count
            // follows esns.size(); for example, two ESNs lead to two constructions in document
            // order.
            for (int i = 0; i < esns.size(); ++i) {
                PendingSyncInfo info = new PendingSyncInfo(x);
                result.add(info);
            }

            return result;
        } catch (Exception e) {
            // Any parse failure reports the full decrypted xml but drops the original cause.
            throw new MmsInsideXmlException(decryptedXml);
        }
    }

    public boolean isTokenOpen() {
        return mMmsToken != null;
    }

    public void clearMmsToken() {
        mMmsToken = null;
    }

    @SuppressWarnings("SameParameterValue")
    public void startMobileTransaction(String esn, String appVersion, String tranType, int cultureId, String deviceTag) throws MmsException {
        mEsn = esn;
        mDeviceTag = deviceTag;
        String version = TextUtils.isEmpty(appVersion) ? "1.0.0.0" : appVersion;
        InputStream inputStream = performGet(getMethodUri("StartMobileTransaction")
                .appendQueryParameter("esn", esn)
                .appendQueryParameter("appVersion", version)
                .appendQueryParameter("tranType", tranType)
                .appendQueryParameter("cultureID", Integer.toString(cultureId))
                .build());
        byte[] xmlContents;
        try {
            xmlContents = new XmlParser(inputStream).getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Cannot get base64 data from mms response", e);
        }

        // The decoded bytes are first checked for a Status element leniently: an unparseable body
        // is ignored, but an Error or unknown state still throws.
        String xml = new String(xmlContents);
        parseMmsResult(xml, false);

        // The response is decrypted with the ESN, and the resulting xml supplies the Token and
        // Index values kept for later calls.
        byte[] dataBytes = DataConversions.decrypt(xmlContents, esn);
        String data = new String(dataBytes);
        try {
            XmlParser xmlParser = new XmlParser(data);
            mMmsToken = xmlParser.getTagValue("Token");
            mMMSIndex = Integer.parseInt(xmlParser.getTagValue("Index"));
            Log.d(LOG_TAG, "New MMS token received");
        } catch (Exception e) {
            throw new MmsException("Cannot parse security token from xml: " + data, e);
        }
    }

    /**
     * Sends the device info using the current token. The reply is plain xml that is not decrypted,
     * and it must contain both a success text under UpdateDeviceInfo and an Updates list.
     */
    public List<UpdateDeviceInfo> updateDeviceInfo(String esn, String deviceInfo, int cultureId) throws MmsException {
        InputStream inputStream = performGet(getMethodUri("UpdateDeviceInfoAndGetUpdateList")
                .appendQueryParameter("securityToken", mMmsToken)
                .appendQueryParameter("esn", esn)
                .appendQueryParameter("deviceInfo", deviceInfo)
                .appendQueryParameter("cultureID", Integer.toString(cultureId))
                .build());

        byte[] rawValue;
        try {
            rawValue = new XmlParser(inputStream).getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Cannot parse response", e);
        }

        String xml = new String(rawValue);
        if (!XmlParser.isXml(xml)) {
            throw new MmsException("Unexpected response for UpdateDeviceInfoAndGetUpdateList call");
        }

        XmlParser x;
        List<UpdateDeviceInfo> result = null;
        boolean succeed = false;
        try {
            x = new XmlParser(xml);
            // Walks every event to the end of the document. After an UpdateDeviceInfo start tag,
            // the next event's text must equal "success", ignoring case. An Updates start tag
            // hands the parser to parseUpdateInfos.
            while (true) {
                if (x.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (x.isStartTag("UpdateDeviceInfo")) {
                    x.next();
                    succeed = "success".equalsIgnoreCase(x.getText());
                }
                // This is not an else-if, so it is also tested on the event reached by the extra
                // next() call above.
                if (x.isStartTag("Updates")) {
                    result = UpdateDeviceInfo.parseUpdateInfos(x);
                }
            }
        } catch (Exception e) {
            throw new MmsException("Cannot parse device updates", e);
        }

        // Both conditions are checked only after the loop, so a missing success text or a missing
        // Updates list each fail on their own.
        if (!succeed) {
            throw new MmsException("No success message found in the xml response");
        }
        if (result == null) {
            throw new MmsException("No updates found in the xml response");
        }

        return result;
    }

    /**
     * TOUCH1.0 and SX500 devices get the base64-decoded bytes as they are. Other devices go
     * through readDataSmart with the MembershipInfo tag, which also refreshes
     * mMembershipRequestMetaInfo.
     */
    public byte[] getMembershipData(String firstPlayDate) throws MmsException {
        ensureTokenExists();

        Uri.Builder b = getMethodUri("GetMembershipData");
        b.appendQueryParameter("securityToken", mMmsToken);
        b.appendQueryParameter("firstPlayDate", firstPlayDate);
        final Uri uri = b.build();
        if (mDeviceTag.equals(DEVICE_TAG_TOUCH) || mDeviceTag.equals(DEVICE_TAG_SX500)) {
            return readFromBinaryBase64(uri);
        } else {
            return readDataSmart(b.build(), "MembershipInfo");
        }
    }

    /**
     * No transaction token is needed. The reply is decrypted with sessionKey, the same value that
     * is sent as a query parameter.
     */
    public byte[] getMembershipAccountData(String devKey, String sessionKey) throws MmsException {
        Uri uri = getMethodUri("GetMembershipAccountData")
                .appendQueryParameter("devKey", devKey)
                .appendQueryParameter("sessionKey", sessionKey)
                .appendQueryParameter("source", "android")
                .build();
        return readMembershipAccountData(uri, sessionKey);
    }

    private byte[] readMembershipAccountData(Uri uri, String sessionKey) throws MmsException {
        byte[] data = readFromBinaryBase64(uri);
        return DataConversions.decrypt(data, sessionKey);
    }

    /**
     * Null or empty IDs are sent as "OnDevice". The culture code comes from Culture, and the reply
     * is decrypted with the ESN and the index byte.
     */
    public byte[] getDynamicData(String courseVersionIDs) throws MmsException {
        ensureTokenExists();
        if (courseVersionIDs == null || courseVersionIDs.isEmpty()) {
            courseVersionIDs = "OnDevice";
        }
        byte[] data = readFromBinaryBase64(getMethodUri("GetDynamicData")
                .appendQueryParameter("securityToken", mMmsToken)
                .appendQueryParameter("cultureID", Integer.toString(Culture.getCultureCode()))
                .appendQueryParameter("courseVersionIDs", courseVersionIDs)
                .build());

        // The cast keeps only the low 8 bits; for example, an index of 300 becomes 44.
        return DataConversions.decrypt(data, mEsn, (byte) mMMSIndex);
    }

    /**
     * The IDs string is sent as a single courseDefID value, and readDataSmart decodes the hex
     * found under the SystemCourses tag.
     */
    public byte[] getCourseData(String courseDefIDs) throws MmsException {
        ensureTokenExists();
        return readDataSmart(getMethodUri("GetCourseData")
                .appendQueryParameter("securityToken", mMmsToken)
                .appendQueryParameter("courseDefID", courseDefIDs)
                .build(), "SystemCourses");
    }

    /**
     * Like getCourseData, the reply is decoded from the SystemCourses tag.
     */
    public byte[] getFavoritesPack(String currentCourseVersionIDs, String currentMapPackVersion) throws MmsException {
        ensureTokenExists();
        return readDataSmart(getMethodUri("GetFavoritesPack")
                .appendQueryParameter("securityToken", mMmsToken)
                .appendQueryParameter("currentCourseVersionIDs", currentCourseVersionIDs)
                .appendQueryParameter("currentMapPackVersion", currentMapPackVersion)
                .build(), "SystemCourses");
    }

    /**
     * Fetches the base64 payload and decrypts it with the ESN before building
     * FavoritesDownloadInfo.
     */
    public FavoritesDownloadInfo getFavoritesDownloadInfo(String currentCourseVersionIDs, String currentMapPackVersion)
            throws MmsException {
        ensureTokenExists();
        Uri.Builder b = getMethodUri("GetFavoritesDownloadInfo");
        b.appendQueryParameter("securityToken", mMmsToken);
        b.appendQueryParameter("currentCourseVersionIDs", currentCourseVersionIDs);
        b.appendQueryParameter("currentMapPackVersion", currentMapPackVersion);

        byte[] data;
        try {
            XmlParser parser = new XmlParser(performGet(b.build()));
            data = parser.getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Cannot get favorite download information", e);
        }

        // If decryption throws, the raw bytes are read as a status reply: an error status raises
        // its own exception through strict parsing, and otherwise MmsInsideXmlException carries
        // the decryption failure.
        try {
            data = DataConversions.decrypt(data, mEsn);
        } catch (Exception e) {
            String xml = new String(data);
            parseMmsResult(xml, true);
            throw new MmsInsideXmlException(xml, e);
        }

        String downloadInfoXml = new String(data);
        // The decrypted xml gets a lenient status check before it is parsed into
        // FavoritesDownloadInfo.
        parseMmsResult(downloadInfoXml, false);
        return new FavoritesDownloadInfo(downloadInfoXml);
    }

    /**
     * Uses the device tag stored by startMobileTransaction.
     */
    public void uploadMobileData(String dataFormat, String encryptedBase64Data)
            throws MmsException {
        uploadMobileData(dataFormat, encryptedBase64Data, mDeviceTag);
    }

    public String uploadMobileDataWithMessageResult(String dataFormat, String encryptedBase64Data)
            throws MmsException {
        return uploadMobileDataWithMessageResult(dataFormat, encryptedBase64Data, mDeviceTag);
    }

    /**
     * Needs no token and takes a full url instead of a method name, with the 60-second read
     * timeout. The caller receives the open progress-tracking stream and is responsible for
     * reading and closing it.
     */
    public InputStream downloadBigFile(String uriWebPath) throws MmsException {
        if (uriWebPath == null || uriWebPath.isEmpty()) {
            throw new MmsException("Url is empty");
        }

        Uri uri;
        try {
            uri = Uri.parse(uriWebPath);
        } catch (Exception e) {
            throw new MmsException("Url parse exception", e);
        }

        return performGet(uri, DOWNLOAD_UPDATE_TIMEOUT);
    }

    /**
     * Posts a form body with the token, the payload and a data format of deviceTag plus "_" plus
     * dataFormat; for example, SX500 and rounddata give "SX500_rounddata". The reply must parse
     * and carry a non-error Status, otherwise this throws.
     */
    public void uploadMobileData(String dataFormat, String encryptedBase64Data, String deviceTag)
            throws MmsException {
        ensureTokenExists();

        Uri.Builder b = getMethodUri("UploadMobileData");
        HashMap<String, String> parameters = new HashMap<>(3);
        parameters.put("securityToken", mMmsToken);
        parameters.put("dataFormat", deviceTag + "_" + dataFormat);
        parameters.put("data", encryptedBase64Data);
        InputStream is =  performPost(b.build(), parameters);

        byte[] buffer;
        try {
            buffer = new XmlParser(is).getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Failed to fetch mms response", e);
        }
        parseMmsResult(new String(buffer), true);
    }

    /**
     * Sends the same post and performs the same strict status check as uploadMobileData, then
     * returns the Text attribute of the reply's Message element.
     */
    private String uploadMobileDataWithMessageResult(String dataFormat, String encryptedBase64Data, String deviceTag)
            throws MmsException {
        ensureTokenExists();

        Uri.Builder b = getMethodUri("UploadMobileData");
        HashMap<String, String> parameters = new HashMap<>(3);
        parameters.put("securityToken", mMmsToken);
        parameters.put("dataFormat", deviceTag + "_" + dataFormat);
        parameters.put("data", encryptedBase64Data);
        InputStream is =  performPost(b.build(), parameters);

        byte[] buffer;
        try {
            buffer = new XmlParser(is).getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Failed to fetch mms response", e);
        }
        parseMmsResult(new String(buffer), true);

        String messageText;
        try {
            messageText = new XmlParser(new String(buffer)).getAttributeValue("Message", "Text");
        } catch (Exception e) {
            throw new MmsException("Failed to get Message from response", e);
        }

        return messageText;
    }

    /**
     * The response body is not read, so only connection failures or a status other than 200 raise
     * errors.
     */
    public void confirmFavoritesPack() throws MmsException {
        ensureTokenExists();

        Uri.Builder b = getMethodUri("ConfirmFavoritesPack");
        b.appendQueryParameter("securityToken", mMmsToken);
        performGet(b.build());
    }

    /**
     * Decrypts the reply with the ESN, and the resulting xml must contain a MapPacks element,
     * which is parsed by MapPackInfo.parseMapPackInfos.
     */
    public List<MapPackInfo> getPreloadsDownloadInfo(String currentMapPackVersion) throws MmsException {
        ensureTokenExists();

        byte[] enc = readFromBinaryBase64(getMethodUri("GetPreloadsDownloadInfo")
                .appendQueryParameter("securityToken", mMmsToken)
                .appendQueryParameter("currentMapPackVersion", currentMapPackVersion)
                .build());
        byte[] raw = DataConversions.decrypt(enc, mEsn);
        String xml = new String(raw);
        Timber.tag(LOG_TAG).d("Preloads update info: %s", xml);

        if (!XmlParser.isXml(xml)) {
            throw new MmsException("Unexpected response for GetPreloadsDownloadInfo call");
        }

        XmlParser x;
        List<MapPackInfo> result = null;
        try {
            x = new XmlParser(xml);
            while (true) {
                if (x.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (x.isStartTag("MapPacks")) {
                    result = MapPackInfo.parseMapPackInfos(x);
                }
            }
        } catch (Exception e) {
            throw new MmsException("Cannot parse device mapPacks", e);
        }

        if (result == null) {
            throw new MmsException("No mapPacks found in the xml response");
        }

        return result;
    }

    /**
     * Sends the reason as reasonData and ignores the response body; the stored token is not
     * cleared here.
     */
    public void stopMobileTransaction(String reason) throws MmsException {
        ensureTokenExists();

        performGet(getMethodUri("StopMobileTransaction")
                .appendQueryParameter("securityToken", mMmsToken)
                .appendQueryParameter("reasonData", reason)
                .build());

    }

    /**
     * Reads the State attribute of the Status element. Ok, Unknown and Warning are only logged.
     * Error throws MmsStatusErrorException when a positive Code parses, and MmsInsideXmlException
     * otherwise; any other state throws MmsException. throwOnError affects only xml that cannot be
     * parsed, so lenient callers still fail on error states.
     */
    private void parseMmsResult(String xml, boolean throwOnError) throws MmsException {
        XmlParser xmlParser;
        String status;
        try {
            xmlParser = new XmlParser(xml);
            status = xmlParser.getAttributeValue("Status", "State");
        } catch (Exception e) {
            if (throwOnError) {
                throw new MmsException("Cannot parse response xml: " + xml, e);
            } else {
                return;
            }
        }

        if ("Ok".equalsIgnoreCase(status)) {
            Log.d(LOG_TAG, "Ok status in response: " + xml);
        } else if ("Unknown".equalsIgnoreCase(status)) {
            Log.d(LOG_TAG, "Unknown status in response: " + xml);
        } else if ("Warning".equalsIgnoreCase(status)) {
            Log.w(LOG_TAG, "Warning status in response: " + xml);
        } else if ("Error".equalsIgnoreCase(status)) {
            // A missing or non-numeric Code leaves code at 0, which leads to the generic
            // MmsInsideXmlException below.
            int code = 0;
            Log.d("MMSRESPONSE", xml);
            try {
                String tagValue = xmlParser.getTagValue("Code");
                code = Integer.parseInt(tagValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Timber.tag(LOG_TAG).e("Error status in response: %s", xml);
            if (code > 0) {
                throw new MmsStatusErrorException(xml, code);
            }
            throw new MmsInsideXmlException(xml);
        } else {
            throw new MmsException("Unknown state in mms response: " + status + ", full xml: " + xml);
        }
    }

    /**
     * Downloads the response, base64-decodes it, and checks the status leniently. The decoded
     * bytes are returned unchanged, without decryption.
     */
    private byte[] readFromBinaryBase64(Uri url) throws MmsException {
        byte[] data;
        try {
            XmlParser parser = new XmlParser(performGet(url));
            data = parser.getBinaryFromXml();
        } catch (Exception e) {
            throw new MmsException("Cannot read file from server", e);
        }

        parseMmsResult(new String(data), false);
        return data;
    }

    /**
     * Saves a copy through FileSaver as tagName plus ".bin". Bytes that are not xml are returned
     * as they are. For xml, the value of tagName has its first two characters dropped and the rest
     * is decoded as hex; for example, a six-character value leaves four hex digits.
     */
    private byte[] readDataSmart(Uri url, String tagName) throws MmsException {
        byte[] data = readFromBinaryBase64(url);
        FileSaver.saveBinary(data, tagName + ".bin");
        String dataXml = new String(data);
        if (!XmlParser.isXml(dataXml)) {
            Log.d("!!!!", "not XML");
            return data;
        }

        // Only membership reads refresh the meta info, and this happens before the hex value is
        // decoded.
        if ("MembershipInfo".equals(tagName)) {
            extractMembershipRequestMetaInfo(dataXml);
        }

        try {
            XmlParser parser = new XmlParser(dataXml);
            String hex = parser.getTagValue(tagName);
            // The tag value carries a two-character prefix before the hex digits
            return DataConversions.hexToBinary(hex.substring(2));
        } catch (Exception e) {
            throw new MmsInsideXmlException(dataXml);
        }
    }

    /**
     * Reads the Timestamp and FileFormat attributes of SkyCaddieData. On any failure it prints the
     * stack trace and keeps the previous meta info, which starts as (0, null).
     */
    private void extractMembershipRequestMetaInfo(String dataXml){
        XmlParser parser;
        try {
            parser = new XmlParser(dataXml);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        }

        try {
            parser.moveToTag("SkyCaddieData");
            long timestamp = Long.parseLong(parser.getAttributeValue("Timestamp"));
            String fileFormat = parser.getAttributeValue("FileFormat");
            mMembershipRequestMetaInfo = new MembershipRequestMetaInfo(timestamp, fileFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards every call that needs the token set by startMobileTransaction.
     */
    private void ensureTokenExists() throws MmsException {
        if (mMmsToken == null) {
            throw new MmsException("Token does not exist. Make sure you've called startMobileTransaction first");
        }
    }

    /**
     * Counts bytes read against the reported content length and passes the fraction read to the
     * service's listener. As an inner class, it reads mProgressListener on each update, so a
     * listener set during a download takes effect immediately.
     */
    public class TrackableInputStream extends FilterInputStream {
        private final int mTotalLength;
        private int mRead;

        /**
         * totalLength comes from getContentLength, which is -1 when the length is unknown; in that
         * case no progress is published.
         */
        TrackableInputStream(InputStream in, int totalLength) {
            super(in);
            mTotalLength = totalLength;

            mRead = 0;
        }

        @Override
        public int read() throws IOException {
            // The byte is counted before the read, including the read that hits the end of the
            // stream.
            increaseProgress(1);
            return super.read();
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            final int read = super.read(buffer, byteOffset, byteCount);
            // An end-of-stream result of -1 counts as 0.
            increaseProgress(Math.max(read, 0));
            return read;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Credits the requested byteCount rather than the count actually skipped.
            increaseProgress(byteCount);
            return super.skip(byteCount);
        }

        private void publishProgress(int progress) {
            if (mTotalLength > 0) {
                if (mProgressListener != null) {
                    mProgressListener.onProgress(progress * 1.f / mTotalLength);
                }
            }
        }

        /**
         * Clamps the total at mTotalLength, so the fraction never exceeds 1; for example, with a
         * total of 1000, a running count of 990 plus 64 gives 1000. If the total is -1, the test
         * always fails and mRead becomes -1.
         */
        private void increaseProgress(long delta) {
            if (mTotalLength >= mRead + delta) {
                mRead += delta;
            } else {
                mRead = mTotalLength;
            }

            publishProgress(mRead);
        }

        public long getTotalLength() {
            return mTotalLength;
        }
    }

    private InputStream performGet(Uri url) throws MmsException {
        return performGet(url, TIMEOUT_READ);
    }

    /**
     * Connection failures are logged with their cause, but the thrown exception carries only the
     * CONNECT_ERROR code.
     */
    private InputStream performGet(Uri url, int timeout) throws MmsException {
        HttpURLConnection con = createConnection(url, timeout);

        try {
            con.connect();
        } catch (IOException e) {
            Timber.tag(LOG_TAG).e(e, "Error while performing get request");
            throw new MmsException("Cannot connect in order to perform get request", Errors.CONNECT_ERROR);
        }

        return completeRequest(con);
    }

    /**
     * Sends a UTF-8, form-urlencoded body with an explicit Content-Length and logs only the
     * parameter names. doOutput and the method are set before getOutputStream, because that call
     * opens the connection. Write failures are tagged CONNECT_ERROR.
     */
    private InputStream performPost(Uri url, HashMap<String, String> parameters, int timeout) throws MmsException {
        String postParameters = buildPostParams(parameters);
        Log.d(LOG_TAG, "Post parameters: " + parameters.keySet());
        byte[] raw = postParameters.getBytes(Charset.forName(ENCODING));

        HttpURLConnection con = createConnection(url, timeout);
        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Length", Integer.toString(raw.length));
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.getOutputStream().write(raw);
        } catch (IOException e) {
            MmsException exception = new MmsException("Cannot perform post request", e);
            exception.code = Errors.CONNECT_ERROR;
            throw exception;
        }

        return completeRequest(con);
    }

    private InputStream performPost(Uri uri, HashMap<String, String> parameters) throws MmsException {
        return performPost(uri, parameters, TIMEOUT_READ);
    }

    /**
     * Logs the url with its query removed, so the token and parameters stay out of the log.
     * openConnection does not connect yet, and only the read timeout is set here.
     */
    private static HttpURLConnection createConnection(Uri url, int timeout) throws MmsException {
        String requestUrl = url.toString();
        Timber.tag(LOG_TAG).i("MMS request to: %s", url.buildUpon().clearQuery().build());
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();
            con.setReadTimeout(timeout);
            return con;
        } catch (IOException e) {
            MmsException exception = new MmsException("Cannot open connection", e);
            exception.code = Errors.CONNECT_ERROR;
            throw exception;
        }
    }

    /**
     * Any status other than 200 throws, including other 2xx codes. getResponseCode sends the
     * request if it has not been sent already.
     */
    private InputStream completeRequest(HttpURLConnection con) throws MmsException {
        try {
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new MmsException("Server request returned response code: " + responseCode);
            }
            return new TrackableInputStream(con.getInputStream(), con.getContentLength());
        } catch (IOException ioe2) {
            throw new MmsException("Cannot read stream of request", ioe2);
        }
    }

    /**
     * HashMap iteration order is unspecified, so parameter order can vary. Each key and value is
     * encoded with UrlHelper.
     */
    private static String buildPostParams(HashMap<String, String> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(UrlHelper.encode(entry.getKey()));
            result.append("=");
            result.append(UrlHelper.encode(entry.getValue()));
        }

        return result.toString();
    }

    /**
     * Appends a comma after each item and then removes the last one; for example, A and B give
     * "A,B," and then "A,B".
     */
    private String listToString(Collection<String> list) {
        if (list.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String term : list) {
            builder.append(term).append(",");
        }

        String result = builder.toString();
        return result.substring(0, result.length() - 1);
    }

    /**
     * appendEncodedPath adds the method name without further encoding.
     */
    private Uri.Builder getMethodUri(String methodName) {
        return mBaseUri.buildUpon().appendEncodedPath(methodName);
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Reflects the most recent MembershipInfo read and is (0, null) before any such read.
     */
    public MembershipRequestMetaInfo getMembershipRequestMetaInfo(){
        return mMembershipRequestMetaInfo;
    }
}
