/*
 * Renders HTML pages for a day's lectionary readings or for a whole Bible chapter, and wraps each
 * body in a shared head built by generateHtml. Texts come from BibleQuoteContainer and are shaped
 * by one of two inner formatters. The chapter formatter emits numbered, anchored verse paragraphs.
 * The quote formatter emits bare text with an escaped <…> line as its ellipsis delimiter. Both
 * public render methods catch every exception, store its message for getErrorString and return
 * null.
 */
package ru.zaltanix.generator;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zaltanix.bible.BibleData;
import ru.zaltanix.bible.BibleQuote;
import ru.zaltanix.bible.BibleQuoteContainer;
import ru.zaltanix.bible.IQuoteFormatter;
import ru.zaltanix.lectionary.DataSchema;
import ru.zaltanix.lectionary.DayReadings;
import ru.zaltanix.lectionary.Lectionary;
import ru.calnovan.CommandLineArgs;
import ru.calnovan.Date;
import ru.calnovan.Translator;

public class HtmlGenerator {

	private final IQuoteFormatter _chapterFormatter = new HtmlChapterFormatter();
	private final IQuoteFormatter _quoteFormatter = new HtmlQuoteFormatter();
	private String _cssName;
	private String _dropDownIcon;
	private String _errorString;
	private String _inlineStyle;
	private boolean _skipTexts;

	public HtmlGenerator(String cssFile, String dropDownIcon) {
		_cssName = cssFile;
		_dropDownIcon = dropDownIcon;
	}

	public void setStyle(String css) {
		_inlineStyle = css;
	}

	public void setDropDownIcon(String icon) {
		_dropDownIcon = icon;
	}

	public void setCssName(String cssName) {
		_cssName = cssName;
	}

	public void setSkipTexts(boolean flag) {
		_skipTexts = flag;
	}

	/**
	 * The first quote of the container holds the chapter text. It is headed by the book's local
	 * name from the bible map for the current Translator locale.
	 */
	public String bibleChapterHtml(String bibleAbbreviation, int chapterIndex) {

		try {
			BibleQuote bq = new BibleQuoteContainer(bibleAbbreviation, chapterIndex, _chapterFormatter).first();
			return generateHtml
				(String.format("<p class='dayName'>%s</p>\n<div class='text'>%s</div>", 
					BibleData.bibleMap(Translator.getLocale()).get(bibleAbbreviation, "local_name"), bq.text));
		} catch (Exception e) {
			_errorString = e.getMessage();
			return null;
		}
	}

	public String readingsHtml(Lectionary lectionary, Date date) {
		try {
			List <DayReadings>  options = lectionary.readingsForDate(date, _quoteFormatter);

			StringBuilder sb = new StringBuilder();

			sb.append("<p class='dayName'>");
			// With several options, the header gets one name div per option, of which only the
			// first is visible. It also gets a hidden day_sel list whose buttons call
			// switchContent with the 1-based option index and the option count, toggling both the
			// name_option_N and option_N divs.
			if(options.size() > 1) {
				sb.append("<center id='cur_day'>\n");
				for (int i = 0; i < options.size(); ++i) {
				DayReadings r = options.get(i);

				sb.append(String.format("<div id='name_option_%d'%s>", i + 1, i > 0 ? " style='display:none'" : ""));
					sb.append("<button class='option-selected' onclick=\"makedisplayed('day_sel')\">");
							sb.append("<table><td class='d1'>");
								sb.append(r.dayName);

								if(r.variantName != null && !r.variantName.isEmpty()) {
									sb.append("<br><i><font color='black'><span style='font-weight:normal'>");
									sb.append(r.variantName);
									sb.append("</span></font></i>");
								}
						sb.append(String.format("<td class='d2'><img src='%s' width='32' height='32'/></td>", _dropDownIcon));
					sb.append("</table></button></div>\n");
				}
				sb.append("</center>\n");
				sb.append("<div id='day_sel' class='select' style='display:none'><center>\n");

				for (int i = 0; i < options.size(); ++i) {
					sb.append(String.format("<button class='option' onclick=\"switchContent('option_', %1$d, %2$d); switchContent('name_option_', %1$d, %2$d)\">", i + 1, options.size()));
					sb.append(options.get(i).dayName);
					sb.append("</button>\n");
				}
				sb.append("</center></div>\n");
			} else {
				// A single option shows its name as plain text. An empty list throws here, and the
				// catch turns that into a null result with the exception message.
				sb.append(options.get(0).dayName);
			}
			sb.append("</p>");

			// style is empty only for the first option div, so option_1 starts visible and every
			// later option starts hidden until switchContent shows it.
			String style = "";
			for (int i = 0; i < options.size(); ++i) {
				DayReadings option = options.get(i);
				sb.append(String.format("<div id='option_%d' %s>", i + 1, style));
				for (DataSchema.Key key : option.keySet()) {
					// Alleluia entries are left out of the page.
					if (key == DataSchema.Key.ALLELUIA) {
						continue;
					}
					BibleQuoteContainer bqContainer = option.get(key);
					String head = Translator.tr(DataSchema.toString(key)).toUpperCase();
					int cnt = bqContainer.listCount();
					for (int listIdx = 0; listIdx < cnt; ++listIdx) {
						List <BibleQuote> quoteList = bqContainer.getOptions(listIdx);
						String displayedHeader = head;
						// Several lists under one key get numbered headers; for example, two lists
						// give "X (1)" and "X (2)", where X is the translated key in upper case.
						if (cnt > 1) {
							displayedHeader = String.format("%s (%d)", displayedHeader, listIdx + 1);
						}
						for (BibleQuote bq: quoteList) {
							sb.append("<p class='ref'>");
							sb.append(displayedHeader);
							sb.append(": <a class='ref' href='");
							sb.append(toChapterLink(bq));
							sb.append("'>");
							sb.append(bq.ref);
							sb.append("</a></p>");
							if (!_skipTexts) {
								sb.append("<div class='text'>");
								sb.append(bq.niceText());
								sb.append("</div>");
							}
							// After the first quote of a list, each further quote is labelled with
							// an italic translated "or" instead of the key header.
							displayedHeader = String.format("<i>%s</i>", Translator.tr("or"));
						}
					}
				}
				sb.append("</div>\n");
				style = "style='display:none'";
			}
			return generateHtml(sb.toString());
		} catch (Exception e) {
			_errorString = e.getMessage();
			return null;
		}
	}

	public String getErrorString() {
		return _errorString;
	}

	/**
	 * Reads outdir and an optional ISO date, then renders the readings of the Russian calendar
	 * with Russian translations. It writes output.html into outdir and throws the stored error
	 * message if rendering returned null.
	 */
	public static void main(String[] argv) throws Exception {

		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Map<String, String> cmdLineArgs = CommandLineArgs.parseCommandLineArgs(argv);

		String outputDir = CommandLineArgs.getArgument(cmdLineArgs, "outdir");
		String dateStr = CommandLineArgs.getArgument(cmdLineArgs, "date", "2019-12-24");

		Date dayDate = new Date(dateStr, isoFormat);

		System.out.print("Generating text for " + dayDate.toString() + "\n");

		Translator.setLocale("ru");
		Lectionary lcl = new Lectionary(Lectionary.LocalCalendar.RU);
		HtmlGenerator generator = new HtmlGenerator("day.css", "dropdown.png");

		String htmlText = generator.readingsHtml(lcl, dayDate);
		if (htmlText == null)
			throw new Exception(generator.getErrorString());

		File file = new File(outputDir, "output.html");
		FileWriter writer = new FileWriter(file);
		writer.write(htmlText);
		writer.close();
		System.out.println("Saved to " + file.getCanonicalPath());
	}

	private String generateHtml(String html)  {

		StringBuilder sb = new StringBuilder();

		// The optional stylesheet link and any inline style text are appended verbatim, and then
		// switch.js is loaded. The body onload calls init with day_sel and cur_day, which are the
		// ids readingsHtml emits for its option selector.
		sb.append("<html><head>").append("<meta charset='utf-8'>");
		if (_cssName != null) {
			sb.append("<link rel='stylesheet' href='").append(_cssName).append("' type='text/css'>");
		}
		if (_inlineStyle != null) {
			sb.append(_inlineStyle);
		}
		sb.append("<script type='text/javascript' src='switch.js'></script>");
		sb.append("</head><body onload=\"init('day_sel', 'cur_day')\">\n");

		sb.append(html);
		sb.append("<p style='margin-bottom:15mm;'/>");

		return sb.toString();
	}

	private String toChapterLink(BibleQuote bq) {
		return String.format("bible://%s/%d?v=%d", bq.beginWithBook, bq.beginWithChapter, bq.beginWithVerse);
	}

	private class HtmlQuoteFormatter implements IQuoteFormatter {
		@Override
		public String verseStartString(int chapter, int verse) {
			return "";
		}

		@Override
		public String chapterString(int chapter, boolean isPsalm) {
			return "";
		}

		@Override
		public String verseEndString() {
			return "";
		}

		@Override
		public String ellipsisDelimiter() {
			return "<br>&lt;&hellip;&gt;<br>";
		}
	}

	private class HtmlChapterFormatter implements IQuoteFormatter {
		@Override
		public String verseStartString(int chapter, int verse) {
			// Each verse paragraph carries an anchor whose id is the verse number, so the page can
			// be targeted by a fragment such as #3.
			return String.format("<p class='verse'><a id='%d' class='verse'>%d</a>", verse, verse);
		}

		@Override
		public String chapterString(int chapter, boolean isPsalm) {
			return String.format("<p class='chapter'>%s %d</p>", Translator.tr(isPsalm ? "Psalm" : "Chapter"), chapter);
		}

		@Override
		public String verseEndString() {
			return "</p>";
		}

		@Override
		public String ellipsisDelimiter() {
			return "";
		}
	}
}
