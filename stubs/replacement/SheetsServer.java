// Replacement for the Google Sheets API v4 service (sheets.googleapis.com), which cannot be reached
// from here: a small HTTP server on 127.0.0.1 that keeps its spreadsheets in memory. It serves only
// the calls and fields that SheetsWriter and SheetsWriteTask use: create a spreadsheet (answers its
// new id and one sheet, "Sheet1", id 0), get a spreadsheet, batchUpdate with appendCells requests
// (the rows are kept) and read a range of values (answers the kept rows, as text). Every call must
// carry a bearer token (401 otherwise), as the real service asks. The app reaches it through the
// hidden setting pref_SheetsRootUrl (http://127.0.0.1:PORT/).
// Start: new SheetsServer(port) in-process (port 0 takes a free one), or from the command line
// (README): mvn -q exec:java -Dexec.mainClass=replacement.SheetsServer -Dexec.args=PORT
package replacement;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.model.AppendCellsRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class SheetsServer {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    /** spreadsheet id -> its title and its one sheet's rows (each row a list of cell texts) */
    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
    private final HttpServer server;

    public SheetsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the app's pref_SheetsRootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The ids of the spreadsheets made so far, oldest first. */
    public synchronized List<String> spreadsheetIds() {
        return new ArrayList<>(titles.keySet());
    }

    /** The rows kept in the spreadsheet's sheet, each as its cell texts. */
    public synchronized List<List<Object>> rows(String spreadsheetId) {
        return new ArrayList<>(sheets.get(spreadsheetId));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the path is read, so query parameters such as fields or includeGridData are
            // ignored, while the service applies them.
            String path = exchange.getRequestURI().getPath();
            // Any non-empty bearer text passes here, while the service checks that the token is
            // valid and answers 401 for one it does not accept.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                status = 401;
                answer = error(401, "Request is missing required authentication credential.", "UNAUTHENTICATED");
            } else if (!path.startsWith("/v4/spreadsheets")) {
                status = 404;
                answer = error(404, "Not found: " + path, "NOT_FOUND");
            } else {
                answer = call(exchange.getRequestMethod(), path.substring("/v4/spreadsheets".length()), exchange);
            }
        } catch (ApiError e) {
            status = e.code;
            answer = error(e.code, e.getMessage(), e.status);
        } catch (Exception e) {
            status = 400;
            answer = error(400, String.valueOf(e.getMessage()), "INVALID_ARGUMENT");
        }
        byte[] body = JSON.toString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object call(String method, String rest, HttpExchange exchange) throws IOException {
        if (rest.isEmpty() && method.equals("POST")) {
            Spreadsheet asked = read(exchange, Spreadsheet.class);
            String id = UUID.randomUUID().toString().replace("-", "");
            // Only the title is taken from the create body: any sheets it lists are dropped, and
            // every spreadsheet gets the single Sheet1, while the service creates the sheets it is
            // asked for.
            String title = asked.getProperties() != null && asked.getProperties().getTitle() != null
                    ? asked.getProperties().getTitle() : "Untitled spreadsheet";
            titles.put(id, title);
            sheets.put(id, new ArrayList<>());
            return spreadsheet(id);
        }
        if (!rest.startsWith("/")) {
            throw new ApiError(404, "Not found", "NOT_FOUND");
        }
        rest = rest.substring(1);
        if (rest.endsWith(":batchUpdate") && method.equals("POST")) {
            String id = known(rest.substring(0, rest.length() - ":batchUpdate".length()));
            BatchUpdateSpreadsheetRequest batch = read(exchange, BatchUpdateSpreadsheetRequest.class);
            List<Response> replies = new ArrayList<>();
            List<Request> requests = batch.getRequests() == null ? Collections.<Request>emptyList() : batch.getRequests();
            // each request is checked before any row is kept, so a bad batch changes nothing
            for (int i = 0; i < requests.size(); i++) {
                AppendCellsRequest append = requests.get(i).getAppendCells();
                if (append == null) {
                    throw new ApiError(400, "Invalid requests[" + i + "]: only appendCells is served here", "INVALID_ARGUMENT");
                }
                if (append.getSheetId() == null || append.getSheetId() != 0) {
                    throw new ApiError(400, "Invalid requests[" + i + "].appendCells: No grid with id: " + append.getSheetId(), "INVALID_ARGUMENT");
                }
            }
            for (Request request : requests) {
                List<RowData> rows = request.getAppendCells().getRows();
                for (RowData row : rows == null ? Collections.<RowData>emptyList() : rows) {
                    List<Object> cells = new ArrayList<>();
                    for (CellData cell : row.getValues() == null ? Collections.<CellData>emptyList() : row.getValues()) {
                        cells.add(text(cell.getUserEnteredValue()));
                    }
                    sheets.get(id).add(cells);
                }
                replies.add(new Response());
            }
            return new BatchUpdateSpreadsheetResponse().setSpreadsheetId(id).setReplies(replies);
        }
        int values = rest.indexOf("/values/");
        if (values > 0 && method.equals("GET")) {
            return range(known(rest.substring(0, values)), rest.substring(values + "/values/".length()));
        }
        if (method.equals("GET") && rest.indexOf('/') < 0) {
            return spreadsheet(known(rest));
        }
        throw new ApiError(404, "Not found", "NOT_FOUND");
    }

    private Spreadsheet spreadsheet(String id) {
        Sheet sheet = new Sheet().setProperties(new SheetProperties().setSheetId(0).setTitle("Sheet1").setIndex(0));
        return new Spreadsheet().setSpreadsheetId(id)
                .setProperties(new SpreadsheetProperties().setTitle(titles.get(id)))
                .setSheets(Collections.singletonList(sheet));
    }

    /** A1 ranges on Sheet1: "Sheet1", "Sheet1!A1:B", "Sheet1!A:E", "Sheet1!B2:C5". */
    private ValueRange range(String id, String a1) {
        int bang = a1.lastIndexOf('!');
        String title = (bang < 0 ? a1 : a1.substring(0, bang)).replace("'", "");
        if (!title.equals("Sheet1")) {
            throw new ApiError(400, "Unable to parse range: " + a1, "INVALID_ARGUMENT");
        }
        int[] from = {0, 0};
        int[] to = {Integer.MAX_VALUE, Integer.MAX_VALUE};
        if (bang >= 0) {
            String[] ends = a1.substring(bang + 1).split(":");
            from = cell(ends[0], 0, a1);
            to = cell(ends[ends.length - 1], Integer.MAX_VALUE, a1);
        }
        List<List<Object>> values = new ArrayList<>();
        List<List<Object>> rows = sheets.get(id);
        for (int r = from[1]; r <= to[1] && r < rows.size(); r++) {
            List<Object> row = rows.get(r);
            // Trailing empty cells within a row are kept here, while the service leaves trailing
            // empty columns out of the values it returns.
            values.add(new ArrayList<>(row.subList(Math.min(from[0], row.size()), Math.min(to[0] + 1, row.size()))));
        }
        // as the service does, empty rows at the end are left out
        while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) {
            values.remove(values.size() - 1);
        }
        // The range is echoed exactly as asked, while the service answers with the range in its
        // own normalized A1 form.
        ValueRange answer = new ValueRange().setRange(a1).setMajorDimension("ROWS");
        return values.isEmpty() ? answer : answer.setValues(values);
    }

    /** "B2" -> {1, 1}; a missing column or row takes the given open end. */
    private static int[] cell(String ref, int open, String a1) {
        int column = 0;
        int i = 0;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            column = column * 26 + Character.toUpperCase(ref.charAt(i++)) - 'A' + 1;
        }
        if (i < ref.length() && !ref.substring(i).matches("[0-9]+")) {
            throw new ApiError(400, "Unable to parse range: " + a1, "INVALID_ARGUMENT");
        }
        return new int[]{column == 0 ? open : column - 1, i == ref.length() ? open : Integer.parseInt(ref.substring(i)) - 1};
    }

    /** A cell as the service shows it: its text, or its number (whole numbers without a point). */
    private static String text(ExtendedValue value) {
        if (value == null) {
            return "";
        }
        if (value.getStringValue() != null) {
            return value.getStringValue();
        }
        if (value.getNumberValue() != null) {
            double number = value.getNumberValue();
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? String.valueOf((long) number) : String.valueOf(number);
        }
        if (value.getBoolValue() != null) {
            return value.getBoolValue() ? "TRUE" : "FALSE";
        }
        return "";
    }

    private String known(String id) {
        if (!titles.containsKey(id)) {
            throw new ApiError(404, "Requested entity was not found.", "NOT_FOUND");
        }
        return id;
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return JSON.fromInputStream(in, StandardCharsets.UTF_8, type);
    }

    private static Map<String, Object> error(int code, String message, String status) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("code", code);
        detail.put("message", message);
        detail.put("status", status);
        return Collections.<String, Object>singletonMap("error", detail);
    }

    private static final class ApiError extends RuntimeException {
        final int code;
        final String status;

        ApiError(int code, String message, String status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        SheetsServer server = new SheetsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sheets API v4 replacement on " + server.rootUrl());
    }
}
