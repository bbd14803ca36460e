// Stand-in for the device's MediaStore provider (authority "media"; Robolectric has none): every call scans the emulated external storage, images/video/audio rows by extension, file rows for everything, no thumbnails; selections of the forms the app writes are evaluated on the rows, and deleting a row deletes its file as the platform's media provider does.
package es.fileexplorer.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] MEDIA_COLUMNS = {"_id", "_data", "_display_name", "mime_type", "_size",
            "date_added", "date_modified", "bucket_id", "bucket_display_name",
            "orientation", "duration", "mini_thumb_magic"};
    private static final String[] THUMBNAIL_COLUMNS = {"_id", "_data", "image_id", "video_id", "kind"};
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\?\\d*|-?\\d+|[A-Za-z_][A-Za-z0-9_]*|[=(),])");

    private final Map<String, Long> mIds = new HashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] table = isThumbnails(uri) ? THUMBNAIL_COLUMNS : MEDIA_COLUMNS;
        String[] columns = projection != null ? projection : table;
        for (String column : columns) {
            if (!Arrays.asList(table).contains(column)) {
                throw new IllegalArgumentException("no such column: " + column);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
        // Deepest paths first, so that a folder is emptied before its own row is deleted.
        Collections.reverse(rows);
        int count = 0;
        for (Map<String, Object> row : rows) {
            if (new File((String) row.get("_data")).delete()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is added and null comes back, where the platform's provider adds a row and
        // returns its uri.
        return null;
    }

    @Override
    public synchronized String getType(Uri uri) {
        // Only a uri naming one item gets a type here; the platform's provider also gives whole
        // tables a directory type.
        List<Map<String, Object>> rows = itemId(uri) != null ? select(uri, null, null) : null;
        return rows != null && rows.size() == 1 ? (String) rows.get(0).get("mime_type") : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row changes and zero is returned, where the platform's provider writes the given
        // values.
        return 0;
    }

    private static boolean isThumbnails(Uri uri) {
        return uri.getPathSegments().size() >= 3 && "thumbnails".equals(uri.getPathSegments().get(2));
    }

    private static Long itemId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int tableEnd = segments.size() > 1 && "file".equals(segments.get(1)) ? 2 : 3;
        return segments.size() > tableEnd ? Long.valueOf(segments.get(tableEnd)) : null;
    }

    /** The rows of the table the uri names that pass the selection, in path order. */
    private List<Map<String, Object>> select(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(0).startsWith("external")) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        String type = segments.get(1);
        if (!type.equals("file") && (segments.size() < 3 || !Arrays.asList("media", "thumbnails").contains(segments.get(2))
                || !Arrays.asList("images", "video", "audio").contains(type))) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (isThumbnails(uri)) {
            // No thumbnails are made here, so the thumbnail tables stay empty.
            where(selection, selectionArgs, THUMBNAIL_COLUMNS);
            return rows;
        }
        String mimePrefix = type.equals("images") ? "image/" : type.equals("video") ? "video/" : type.equals("audio") ? "audio/" : null;
        List<File> files = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), files);
        Condition where = where(selection, selectionArgs, MEDIA_COLUMNS);
        Long itemId = itemId(uri);
        for (File file : files) {
            Map<String, Object> row = row(file);
            String mime = (String) row.get("mime_type");
            if ((mimePrefix == null || (mime != null && mime.startsWith(mimePrefix)))
                    && (itemId == null || itemId.equals(row.get("_id"))) && (where == null || where.matches(row))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void scan(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            files.add(child);
            if (child.isDirectory()) {
                scan(child, files);
            }
        }
    }

    private Map<String, Object> row(File file) {
        String path = file.getAbsolutePath();
        Long id = mIds.get(path);
        if (id == null) {
            id = mNextId++;
            mIds.put(path, id);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = file.isDirectory() || dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        File parent = file.getParentFile();
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("_data", path);
        row.put("_display_name", name);
        row.put("mime_type", mime);
        row.put("_size", file.isDirectory() ? 0L : file.length());
        // Both dates come from the file time here, where the platform's date_added records when
        // the row was added.
        row.put("date_added", file.lastModified() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("bucket_id", (long) parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", parent.getName());
        // Orientation is always zero and duration is never set here, where the platform reads both
        // from the media.
        row.put("orientation", 0L);
        return row;
    }

    private interface Condition {
        boolean matches(Map<String, Object> row);
    }

    private interface Operand {
        Object value(Map<String, Object> row);
    }

    /**
     * Parses "a AND b AND ..." where each term is "operand (=|LIKE) operand" and an operand is
     * a column, a bound "?" or "?N", a number, lower(x) or substr(x, start, length).
     * As in SQLite, more arguments than parameters, or a column the table lacks, throw.
     */
    private static Condition where(String selection, final String[] args, String[] columns) {
        // Quoted strings, OR, comparisons other than = and LIKE, and other functions all throw
        // here, though SQLite accepts them.
        String[] bound = args != null ? args : new String[0];
        if (selection == null || selection.trim().isEmpty()) {
            if (bound.length > 0) {
                throw new IllegalArgumentException("Too many bind arguments");
            }
            return null;
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(selection);
        int end = 0;
        while (matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!selection.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("syntax error in " + selection);
        }
        int[] position = {0, 0, 0};
        final List<Condition> terms = new ArrayList<>();
        do {
            final Operand left = operand(tokens, position, bound, columns);
            final String op = next(tokens, position).toUpperCase(Locale.ROOT);
            final Operand right = operand(tokens, position, bound, columns);
            if (!Arrays.asList("=", "LIKE").contains(op)) {
                throw new IllegalArgumentException("syntax error near " + op);
            }
            terms.add(new Condition() {
                @Override
                public boolean matches(Map<String, Object> row) {
                    Object a = left.value(row);
                    Object b = right.value(row);
                    if (a == null || b == null) {
                        return false;
                    }
                    if (op.equals("LIKE")) {
                        return like(a.toString(), b.toString());
                    }
                    return a.toString().equals(b.toString());
                }
            });
        } while (position[0] < tokens.size() && next(tokens, position).equalsIgnoreCase("AND"));
        if (position[0] < tokens.size() || position[2] < bound.length) {
            throw new IllegalArgumentException(position[2] < bound.length ? "Too many bind arguments" : "syntax error in " + selection);
        }
        return new Condition() {
            @Override
            public boolean matches(Map<String, Object> row) {
                for (Condition term : terms) {
                    if (!term.matches(row)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private static String next(List<String> tokens, int[] position) {
        if (position[0] >= tokens.size()) {
            throw new IllegalArgumentException("incomplete selection");
        }
        return tokens.get(position[0]++);
    }

    private static Operand operand(List<String> tokens, int[] position, String[] args, String[] columns) {
        final String token = next(tokens, position);
        if (token.startsWith("?")) {
            // position[1] is the last parameter index used, position[2] the highest one.
            int index = token.length() > 1 ? Integer.parseInt(token.substring(1)) : position[1] + 1;
            position[1] = index;
            position[2] = Math.max(position[2], index);
            // Fewer arguments than parameters throw here, while SQLite leaves a missing one NULL,
            // so its term matches nothing.
            if (index < 1 || index > args.length) {
                throw new IllegalArgumentException("Cannot bind argument at index " + index);
            }
            final String value = args[index - 1];
            return row -> value;
        }
        if (Character.isDigit(token.charAt(0)) || token.startsWith("-")) {
            final Long value = Long.valueOf(token);
            return row -> value;
        }
        if (position[0] < tokens.size() && tokens.get(position[0]).equals("(")) {
            position[0]++;
            final List<Operand> params = new ArrayList<>();
            do {
                params.add(operand(tokens, position, args, columns));
            } while (next(tokens, position).equals(","));
            String function = token.toLowerCase(Locale.ROOT);
            if (function.equals("lower") && params.size() == 1) {
                return row -> {
                    Object value = params.get(0).value(row);
                    return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
                };
            }
            if (function.equals("substr") && params.size() == 3) {
                return row -> {
                    Object value = params.get(0).value(row);
                    if (value == null) {
                        return null;
                    }
                    String text = value.toString();
                    // A start of zero or less is clamped to the first character, unlike SQLite,
                    // where a negative start counts from the end and substr('abc', 0, 2) gives "a"
                    // rather than the "ab" given here.
                    int start = Math.min(Math.max(Integer.parseInt(params.get(1).value(row).toString()) - 1, 0), text.length());
                    int length = Integer.parseInt(params.get(2).value(row).toString());
                    return text.substring(start, Math.min(start + length, text.length()));
                };
            }
            throw new IllegalArgumentException("no such function: " + token);
        }
        if (!Arrays.asList(columns).contains(token)) {
            throw new IllegalArgumentException("no such column: " + token);
        }
        return row -> row.get(token);
    }

    /** SQLite's LIKE: '%' any run, '_' one character, ASCII letters ignoring case. */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
}
