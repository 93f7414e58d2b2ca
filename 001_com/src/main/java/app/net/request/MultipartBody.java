/*
 * Assembles a multipart/form-data body with optional text fields, one file part and a closing
 * boundary. The file content comes from filePath when that is set, and otherwise from fileBytes.
 * The chained setters configure the body. contentLength must run before writeTo, because only
 * contentLength builds headerBytes and footerBytes, which writeTo then writes around the file
 * content.
 */
package app.net.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * @ClassName MultipartBody
 * @Description 多部分内容构造
 */
class MultipartBody {
    private byte[] fileBytes;
    private String filePath;
    private String fieldName;
    private String fileName;
    private String contentType;
    private String contentTransferEncoding;
    private byte[] headerBytes;
    private byte[] footerBytes;
    private HashMap<String, ?> textParams;

    /**
     * Every part delimiter and the footer are built from this single value.
     */
    static final String boundary = "----123456789";


    MultipartBody setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
        return this;
    }

    MultipartBody setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    MultipartBody setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    MultipartBody setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    MultipartBody setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    private void buildHeader() {
        StringBuilder builder = new StringBuilder();
        Set<String> textParamKeySet;
        if (textParams != null && textParams.size() > 0) {
            textParamKeySet = textParams.keySet();
        } else {
            textParamKeySet = null;
        }
        if (textParamKeySet != null) {
            for (String key :
                    textParamKeySet) {
                builder.append("--").append(boundary).append("\r\n");
                builder.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");
                // StringBuilder writes a null field value as the text "null".
                builder.append(textParams.get(key)).append("\r\n");
            }
        }
        builder.append("--").append(boundary).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"")
                .append(fieldName).append("\"; filename=\"").append(fileName).append("\"\r\n");
        builder.append("Content-Type: ").append(contentType).append("\r\n");
        builder.append("Content-Transfer-Encoding: ").append(contentTransferEncoding).append("\r\n\r\n");
        // Encoded with the platform default charset; contentLength and writeTo both use these same
        // bytes, so the declared length matches what is sent.
        headerBytes = builder.toString().getBytes();
    }

    private void buildFooter() {
        // The footer is 21 bytes: CRLF, two dashes, the 13-character boundary, two dashes and
        // CRLF.
        footerBytes = ("\r\n--" + boundary + "--\r\n").getBytes();
    }

    MultipartBody setTextParams(HashMap<String, ?> textParams) {
        this.textParams = textParams;
        return this;
    }

    MultipartBody setContentTransferEncoding(String enc) {
        this.contentTransferEncoding = enc;
        return this;
    }

    public int contentLength() {
        buildHeader();
        buildFooter();

        int fileValueLength = 0;
        // A path takes precedence over fileBytes, and File.length() gives 0 for a missing file.
        // E.g. a 120-byte header and a 1000-byte file give 120 + 1000 + 21 = 1141.
        if (filePath != null) {
            File f = new File(filePath);
            fileValueLength = (int) f.length();
        } else {
            if (fileBytes != null) {
                fileValueLength = fileBytes.length;
            }
        }
        return headerBytes.length + fileValueLength + footerBytes.length;
    }

    public void writeTo(final OutputStream target) throws IOException {
        target.write(headerBytes);
        // This uses the same precedence as contentLength, so the declared length and the written
        // bytes agree as long as the file does not change between the two calls.
        if (filePath != null) {
            FileInputStream fis = new FileInputStream(filePath);
            BodyReader.copyStream(fis, target);
            fis.close();
        } else {
            if (fileBytes != null) {
                target.write(fileBytes);
            }
        }
        target.write(footerBytes);
        target.flush();
    }
}
