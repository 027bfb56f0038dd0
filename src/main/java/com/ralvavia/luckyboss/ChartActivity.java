/*
 * Shows a game's results as a seven-column calendar grid fetched from the server. onCreate reads
 * the game id, name and type from the launching Intent, wires the views and buttons, then
 * loadChartData sends a tagged Volley GET. parseChartData turns each result object into a
 * CalendarCell kept in calendarData, and setupCalendar rebuilds the table from that list, one cell
 * per result in response order. The refresh button clears both the list and the table before
 * reloading. showError and showEmptyState each hide the other, so only one message is visible at a
 * time, and onDestroy cancels any pending tagged request.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends BaseActivity {

	/**
	 * loadChartData appends the "getchart" query to this prefix.
	 */
	private static final String API_BASE_URL = ApiHelper.SERVER + "api/native/";
	private static final String TAG = "ChartActivity";

	/**
	 * True only when the type is exactly "gali". It hides the six side values and enlarges the
	 * centre number. Any type other than "main" is fetched as "gali" but still draws side values
	 * unless it is literally "gali".
	 */
	private boolean isJackpotChart;

	// Data fields (received from Intent)
	private String gameId;
	private String gameName;
	/**
	 * The type picks both the request's type parameter and the branch in parseChartData that
	 * builds each cell.
	 */
	private String gameType;

	// UI Components
	private TableLayout calendarTable;
	private ProgressBar progressBar;
	private TextView errorText;
	private TextView gameNameText;
	private ImageView backButton;
	private ImageView refreshButton;

	private LinearLayout emptyState;

	// Data
	private RequestQueue requestQueue;
	/**
	 * Filled by parseChartData, read by index in setupCalendar and by position in the cell click
	 * listeners. It is cleared on refresh and again before each parse.
	 */
	private List<CalendarCell> calendarData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);

		String[] defaultDateParts = { "01", "Jan", "2024", "Mon" };

		// Get data from Intent
		Intent intent = getIntent();
		// A missing extra gives null. A null gameId makes loadChartData show an error and send no
		// request.
		gameId = intent.getStringExtra("game_id");
		gameName = intent.getStringExtra("game_name");
		gameType = intent.getStringExtra("game_type");
		isJackpotChart = "gali".equals(gameType);

		// Initialize
		initializeViews();
		setupClickListeners();
		// Created before loadChartData, which adds its request to this queue.
		requestQueue = Volley.newRequestQueue(this);
		calendarData = new ArrayList<>(50);

		// Load data
		loadChartData();
	}

	private void initializeViews() {
		calendarTable = findViewById(R.id.calendarTable);
		progressBar = findViewById(R.id.progress_bar);
		errorText = findViewById(R.id.error_text);
		gameNameText = findViewById(R.id.game_name_text);
		backButton = findViewById(R.id.back_button);
		refreshButton = findViewById(R.id.refresh_button);
		emptyState = findViewById(R.id.empty_state);

		// Set white tint for ImageViews so they always display white in any theme
		backButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		refreshButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);


		// Set game name
		if (gameName != null) {
			// When gameName is null the title keeps whatever text the layout defines.
			gameNameText.setText(gameName + " CHART");
		}
	}

	private void setupClickListeners() {
		backButton.setOnClickListener(v -> finish());

		refreshButton.setOnClickListener(v -> {
			// Clearing the list and removing the rows first means the old grid is gone while the
			// new data loads.
			calendarData.clear();
			calendarTable.removeAllViews();
			loadChartData();
		});
	}

	private void loadChartData() {
		if (gameId == null) {
			showError("Invalid game data");
			return;
		}

		showLoading(true);
		hideError();
		hideEmptyState();

		// With gameId "7" and type "main" this gives ".../api/native/getchart?id=7&type=main". Any
		// other type, including null, sends type=gali.
		String apiUrl = API_BASE_URL + "getchart?id=" + gameId + "&type=" + ("main".equals(gameType) ? gameType : "gali");

		Log.d(TAG, "Loading chart data from: " + apiUrl);

		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.GET,
				apiUrl,
				null,
				this::parseChartData,
				error -> {
					// On a network or HTTP failure the spinner is hidden and the error shown, and
					// calendarData is left as it was.
					Log.e(TAG, "Chart API Error: " + error.toString());
					showLoading(false);
					showError("Failed to load chart data. Please try again.");
				}) {

			@Override
			public Priority getPriority() {
				// HIGH lets this request be taken ahead of normal-priority requests in the same
				// queue.
				return Priority.HIGH;
			}
		};

		// onDestroy uses this tag to cancel the request.
		request.setTag(TAG);
		requestQueue.add(request);
	}

	private void parseChartData(JSONObject response) {
		try {
			showLoading(false);

			// The status must be exactly "success". A missing key becomes "" and is treated as a
			// bad response.
			String status = response.optString("status", "");
			if (!"success".equals(status)) {
				showError("Invalid response from server");
				return;
			}

			JSONArray results = response.optJSONArray("results");
			// A missing or empty results array shows the empty state and leaves calendarData
			// untouched.
			if (results == null || results.length() == 0) {
				showEmptyState();
				return;
			}

			// Without this clear, a second response would append duplicate cells after the first.
			calendarData.clear();
			int totalItems = results.length();

			// Pre-size the list for all results
			if (calendarData instanceof ArrayList) {
				((ArrayList<?>) calendarData).ensureCapacity(totalItems);
			}

			for (int i = 0; i < totalItems; i++) {
				// A non-object element throws JSONException. The catch below then aborts the whole
				// parse and draws no table.
				JSONObject item = results.getJSONObject(i);

				String dateString = item.optString("d", "");
				String iten = item.optString("iten", "**");

				// Parse date once
				String[] dateParts = parseDateString(dateString);

				// In this branch topLeft comes from po1, the centre from iten and bottomRight from
				// pc3, while setPanaData fills the four middle slots.
				if ("main".equals(gameType)) {
					calendarData.add(new CalendarCell(
							dateParts[3],
							dateParts[0] + ", " + dateParts[1],
							dateParts[2],
							item.optString("po1", "*"),
							iten,
							item.optString("pc3", "*"))
							.setPanaData(
									item.optString("po1", "*"),
									item.optString("po2", "*"),
									item.optString("po3", "*"),
									item.optString("pc1", "*"),
									item.optString("pc2", "*"),
									item.optString("pc3", "*"))
					);
				} else {
					// If the "result" key is missing, or present but empty, iten is used. For
					// example, {"iten":"45","result":""} shows "45", and {} shows "**". The side
					// slots stay blank.
					String result = item.optString("result", iten);
					calendarData.add(new CalendarCell(
							dateParts[3],
							dateParts[0] + ", " + dateParts[1],
							dateParts[2],
							"",
							result.isEmpty() ? iten : result,
							""
					));
				}
			}

			// Setup calendar (this is the main UI operation)
			setupCalendar();

		} catch (JSONException e) {
			// The spinner was already hidden at the top of the try block, so only the error needs
			// showing.
			Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
			showError("Error parsing chart data");
		}
	}

	/**
	 * Parse a date string of the form "day/month/year weekday"
	 *
	 * @param dateStr Input date string
	 * @return Array [day, month, year, weekday], defaults where parsing fails
	 */
	private String[] parseDateString(String dateStr) {
		// A fresh array on each call keeps cells from sharing it, and any field not replaced below
		// keeps its default.
		String[] dateParts = { "01", "Jan", "2024", "Mon" };

		if (dateStr == null || dateStr.isEmpty()) {
			return dateParts;
		}

		try {
			// Date and weekday are separated by the first space
			int spaceIdx = dateStr.indexOf(' ');
			// With no space, or a space at index 0, all four defaults are returned even if slashes
			// are present.
			if (spaceIdx > 0) {
				// Date parts are separated by slashes
				int firstSlash = dateStr.indexOf('/');
				int secondSlash = dateStr.indexOf('/', firstSlash + 1);

				if (firstSlash > 0 && secondSlash > firstSlash) {
					// Example: for "05/Jul/2025 Sat", spaceIdx is 11, firstSlash 2 and secondSlash
					// 6, which gives ["05","Jul","2025","Sat"].
					dateParts[0] = dateStr.substring(0, firstSlash); // day
					dateParts[1] = dateStr.substring(firstSlash + 1, secondSlash); // month
					dateParts[2] = dateStr.substring(secondSlash + 1, spaceIdx); // year
				}

                // Day of week is everything after the space
                if (dateStr.length() > spaceIdx + 1) {
                    // The weekday is everything after the first space, including any later spaces.
                    dateParts[3] = dateStr.substring(spaceIdx + 1);
                }
			}
		} catch (Exception e) {
			// Fallback to default if parsing fails
			Log.e(TAG, "Error parsing date: " + dateStr, e);
		}

		return dateParts;
	}

	private void setupCalendar() {
		// Guards direct calls. parseChartData only calls this after adding at least one cell.
		if (calendarData.isEmpty()) {
			showEmptyState();
			return;
		}

		// Removing old rows first stops a second draw from stacking under the first.
		calendarTable.removeAllViews();

		// Calculate rows (total rows) for 7-column calendar
		int totalCells = calendarData.size();
		// For example, 10 results give (10+6)/7 = 2 rows, so 14 slots, with the last 4 filled by
		// createEmptyCell. Exactly 7 results give 1 row.
		int totalRows = (totalCells + 6) / 7; // 6 = columns-1 for proper rounding

		int dataIndex = 0;

		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// A width of 0 with weight 1 splits each row's width equally across the seven cells. The
		// height is fixed at 90dp.
		TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
				0, dpToPx(90));
		cellParams.weight = 1f;
		cellParams.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));

		// Create rows
		for (int row = 0; row < totalRows; row++) {
			TableRow tableRow = new TableRow(this);

			// Add margin between rows (except first row)
			if (row > 0) {
				// rowParams is shared and changed here, so from the second row on its top margin
				// stays at 1dp. Each row gets its own copy, so earlier rows are not affected.
				rowParams.topMargin = dpToPx(1);
			}
			tableRow.setLayoutParams(new TableLayout.LayoutParams(rowParams));

			// Create columns in this row
			for (int col = 0; col < 7; col++) {
				if (dataIndex < totalCells) {
					// Create calendar cell with actual data
					RelativeLayout cell = createCalendarCell(calendarData.get(dataIndex), dataIndex);
					// One cellParams instance is shared by every cell, so changing it for one cell
					// would change them all.
					cell.setLayoutParams(cellParams);
					tableRow.addView(cell);
					// Cells fill left to right, row by row, in response order. They are not
					// aligned to weekday columns.
					dataIndex++;
				} else {
					// Create empty cell with light gray background
					RelativeLayout emptyCell = createEmptyCell();
					emptyCell.setLayoutParams(cellParams);
					tableRow.addView(emptyCell);
				}
			}

			calendarTable.addView(tableRow);

			// Add a separator view between rows (10dp height)
			if (row < totalRows - 1) { // Don't add separator after last row
				View separator = new View(this);
				separator.setBackgroundColor(Color.WHITE);
				TableLayout.LayoutParams separatorParams = new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						dpToPx(10)); // 10dp height

				separator.setLayoutParams(separatorParams);
				calendarTable.addView(separator);
			}
		}
	}

	/**
	 * Builds a cell with a 33dp grey header holding three date lines, a 1dp black line, and a
	 * content area below that takes the rest of the cell. position indexes calendarData for the
	 * click toast.
	 */
	private RelativeLayout createCalendarCell(CalendarCell data, int position) {
		RelativeLayout cell = new RelativeLayout(this);
		cell.setBackgroundColor(Color.WHITE);

		// Date header background
		View dateBackground = new View(this);
		dateBackground.setBackgroundColor(0xFFEFEFEF);
		RelativeLayout.LayoutParams dateBackgroundParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dpToPx(33));
		dateBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		dateBackground.setLayoutParams(dateBackgroundParams);

		// Date display
		TextView dateText = new TextView(this);
		dateText.setId(View.generateViewId()); // referenced by the separator's BELOW rule
		dateText.setText(String.format("%s\n%s\n%s",
				data.dayOfWeek, data.date, data.year));
		dateText.setTextSize(9);
		dateText.setTypeface(null, Typeface.BOLD);
		dateText.setTextColor(Color.BLACK);
		dateText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams dateTextParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dpToPx(33));
		dateTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		dateText.setLayoutParams(dateTextParams);

		// Separator line
		View separator = new View(this);
		separator.setId(View.generateViewId()); // referenced by the content area's BELOW rule
		separator.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
		// The BELOW rules need the ids set above, so the header text, line and content area stack
		// top to bottom.
		separatorParams.addRule(RelativeLayout.BELOW, dateText.getId());
		separator.setLayoutParams(separatorParams);

		// Content area
		RelativeLayout contentArea = new RelativeLayout(this);
		RelativeLayout.LayoutParams contentAreaParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentAreaParams.addRule(RelativeLayout.BELOW, separator.getId());
		contentArea.setLayoutParams(contentAreaParams);

		// Center number
		TextView centerNumber = new TextView(this);
		centerNumber.setText(data.centerNumber);
		// Jackpot cells show only the centre number, so it is drawn larger.
		centerNumber.setTextSize(isJackpotChart ? 20 : 16);
		centerNumber.setTypeface(null, Typeface.BOLD);
		centerNumber.setTextColor(Color.BLACK);
		centerNumber.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The 8dp top margin moves the centred number down from the exact centre.
		centerParams.topMargin = dpToPx(8);
		centerNumber.setLayoutParams(centerParams);

		// Add all views to main cell
		cell.addView(dateBackground);
		cell.addView(dateText);
		cell.addView(separator);
		cell.addView(contentArea);

		contentArea.addView(centerNumber);

		// Side numbers (not shown on jackpot charts)
		if (!isJackpotChart) {

			// topLeft and bottomRight are set by the constructor from optString or "", so they are
			// never null. Both columns sit at top margins of 8, 24 and 40dp, and the right column
			// also keeps a 4dp right margin.
			TextView leftTop = createCellTextView(data.topLeft, 10, dpToPx(4), dpToPx(35));
			leftTop.setLayoutParams(createLayoutParams(RelativeLayout.ALIGN_PARENT_LEFT,
					dpToPx(4), dpToPx(8)));

			TextView leftMiddle = createCellTextView(
					data.leftMiddle != null ? data.leftMiddle : "",
					8, dpToPx(4), dpToPx(51));
			leftMiddle.setLayoutParams(createLayoutParams(RelativeLayout.ALIGN_PARENT_LEFT,
					dpToPx(4), dpToPx(24)));

			TextView leftBottom = createCellTextView(
					data.leftBottom != null ? data.leftBottom : "",
					8, dpToPx(4), dpToPx(67));
			leftBottom.setLayoutParams(createLayoutParams(RelativeLayout.ALIGN_PARENT_LEFT,
					dpToPx(4), dpToPx(40)));

			TextView rightTop = createCellTextView(
					data.rightTop != null ? data.rightTop : "",
					8, 0, dpToPx(35));
			rightTop.setLayoutParams(createLayoutParams(RelativeLayout.ALIGN_PARENT_RIGHT,
					0, dpToPx(8), dpToPx(4)));

			TextView rightMiddle = createCellTextView(
					data.rightMiddle != null ? data.rightMiddle : "",
					8, 0, dpToPx(51));
			rightMiddle.setLayoutParams(createLayoutParams(RelativeLayout.ALIGN_PARENT_RIGHT,
					0, dpToPx(24), dpToPx(4)));

			TextView rightBottom = createCellTextView(data.bottomRight, 8, 0, dpToPx(67));
			rightBottom.setLayoutParams(createLayoutParams(RelativeLayout.ALIGN_PARENT_RIGHT,
					0, dpToPx(40), dpToPx(4)));

			contentArea.addView(leftTop);
			contentArea.addView(leftMiddle);
			contentArea.addView(leftBottom);
			contentArea.addView(rightTop);
			contentArea.addView(rightMiddle);
			contentArea.addView(rightBottom);
		}

		cell.setOnClickListener(v -> {

			// The listener reads calendarData when clicked, so this check avoids an index past the
			// end if the list has shrunk.
			if (position < calendarData.size()) {
				Toast.makeText(this, String.format("Date: %s %s %s\nResult: %s",
						calendarData.get(position).dayOfWeek,
						calendarData.get(position).date,
						calendarData.get(position).year,
						calendarData.get(position).centerNumber), Toast.LENGTH_SHORT).show();
			}
		});

		return cell;
	}

	/**
	 * Sets only the text and its style. Each caller positions the view with createLayoutParams.
	 */
	private TextView createCellTextView(String text, int textSize, int leftMargin, int topMargin) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextSize(textSize);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	/**
	 * Applies one alignment rule with margins (left, top, right, 0).
	 */
	private RelativeLayout.LayoutParams createLayoutParams(int rule, int left, int top, int right) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(rule);
		params.setMargins(left, top, right, 0);
		return params;
	}

	private RelativeLayout.LayoutParams createLayoutParams(int rule, int left, int top) {
		// Shorthand with a right margin of 0.
		return createLayoutParams(rule, left, top, 0);
	}

	private RelativeLayout createEmptyCell() {
		RelativeLayout emptyCell = new RelativeLayout(this);
		// Filler cells have no listener and no text.
		emptyCell.setBackgroundColor(0xFFF5F5F5); // Light gray background for empty cells
		return emptyCell;
	}

	private void showLoading(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showError(String message) {
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
		// Hiding the empty state keeps both messages from showing at once.
		hideEmptyState();
	}

	private void hideError() {
		errorText.setVisibility(View.GONE);
	}

	private void showEmptyState() {
		emptyState.setVisibility(View.VISIBLE);
		// Likewise hides any error message.
		hideError();
	}

	private void hideEmptyState() {
		emptyState.setVisibility(View.GONE);
	}

	private int dpToPx(int dp) {
		// The result is truncated. At a density of 2.75, 90dp gives 247px and 1dp gives 2px.
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			// Cancelling by tag stops Volley from delivering a response to this destroyed
			// activity's views.
			requestQueue.cancelAll(TAG);
		}
	}

	// Data class for calendar cell
	private static class CalendarCell {
		String dayOfWeek; // Mon, Tue, etc.
		String date; // 05, Jul
		String year; // 2025
		String topLeft; // 456
		String leftMiddle; // 238
		String leftBottom; // 245
		String centerNumber; // 82
		String rightTop; // 567
		String rightMiddle; // 257
		String bottomRight; // 456

		/**
		 * leftMiddle, leftBottom, rightTop and rightMiddle stay null until setPanaData runs.
		 * createCalendarCell shows "" for a null value.
		 */
		public CalendarCell(String dayOfWeek, String date, String year, String topLeft, String centerNumber, String bottomRight) {
			this.dayOfWeek = dayOfWeek;
			this.date = date;
			this.year = year;
			this.topLeft = topLeft;
			this.centerNumber = centerNumber;
			this.bottomRight = bottomRight;
		}

		/**
		 * Stores only po2, po3, pc1 and pc2, because po1 and pc3 already went to topLeft and
		 * bottomRight through the constructor. It returns this so it can be chained after new.
		 */
		public CalendarCell setPanaData(String po1, String po2, String po3, String pc1, String pc2, String pc3) {
			this.leftMiddle = po2;
			this.leftBottom = po3;
			this.rightTop = pc1;
			this.rightMiddle = pc2;
			return this;
		}

		public void setGaliData(String po2, String po3, String pc1, String pc2) {
			this.leftMiddle = !po2.isEmpty() ? po2 : "";
			this.leftBottom = !po3.isEmpty() ? po3 : "";
			this.rightTop = !pc1.isEmpty() ? pc1 : "";
			this.rightMiddle = !pc2.isEmpty() ? pc2 : "";
		}
	}
}
