/*
 * Turns a release body in Markdown into notes for one language, either as a flat bullet text or as
 * a summary plus typed sections. Both paths first use localizedMarkdown to cut out the block under
 * the requested language heading. They then walk its lines, stop at a screenshots or verification
 * heading, and strip images, links, bold and code marks.
 */
package com.talnotia.skazka.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReleaseNotes {
  public record Section(String kind, List<String> items) {
    /**
     * The compact constructors copy the lists, so a record never changes when the caller's list
     * changes later.
     */
    public Section {
      items = List.copyOf(items);
    }
  }

  public record Document(String summary, List<Section> sections) {
    public Document {
      sections = List.copyOf(sections);
    }
    public boolean isEmpty() { return summary.isEmpty() && sections.isEmpty(); }
  }

  // Matches a heading line that opens a Russian or English block of the release notes.
  private static final Pattern LANGUAGE_HEADING = Pattern.compile(
      "^[ \\t]*(?:#{1,6}[ \\t]+)?(RU(?:[ \\t]*[/—-][ \\t]*Русский)?|Русский(?:[ \\t]*[/—-][ \\t]*RU)?|EN(?:[ \\t]*[/—-][ \\t]*English)?|English(?:[ \\t]*[/—-][ \\t]*EN)?)[ \\t]*#*[ \\t]*$",
      Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

  private ReleaseNotes() {
  }

  public static String localizedMarkdown(String releaseBody, boolean english) {
    // Bodies longer than 32,000 characters are truncated before any heading search.
    String body = (releaseBody == null ? "" : releaseBody.substring(0, Math.min(releaseBody.length(), 32_000)))
        .replace("\r\n", "\n");
    Matcher matcher = LANGUAGE_HEADING.matcher(body);
    int start = -1;
    int end = body.length();
    boolean sawLocalizedSection = false;
    // The first heading of the wanted language marks the start; the next heading of either
    // language ends the block. For "RU\nПривет\nEN\nHello" with english true, the RU heading is
    // skipped and the result is "Hello"; with english false, the result is "Привет".
    while (matcher.find()) {
      sawLocalizedSection = true;
      if (start >= 0) {
        end = matcher.start();
        break;
      }
      // Both "EN" and "English" start with "en"; every Russian form does not.
      boolean englishHeading = matcher.group(1).toLowerCase(Locale.ROOT).startsWith("en");
      if (englishHeading == english) start = matcher.end();
    }
    if (start >= 0) return body.substring(start, end).trim();
    // If there are language headings but none for this language, the result is empty; with no
    // headings, the whole body is used.
    return sawLocalizedSection ? "" : body;
  }

  public static String text(String russianNotes, String englishNotes, boolean english) {
    return text(english ? englishNotes : russianNotes, english);
  }

  public static Document document(String russianNotes, String englishNotes, boolean english) {
    return document(english ? englishNotes : russianNotes, english);
  }

  public static Document document(String releaseBody, boolean english) {
    String body = localizedMarkdown(releaseBody, english);
    StringBuilder summary = new StringBuilder();
    List<Section> parsed = new java.util.ArrayList<>();
    java.util.ArrayList<String> items = new java.util.ArrayList<>();
    String kind = "changes";
    boolean summaryClosed = false;
    boolean continuation = false;
    // The summary collects unmarked lines until the first blank line, bullet or recognised section
    // heading. After that, every line goes to the current section's items.
    for (String raw : body.split("\n")) {
      String line = raw.trim();
      if (line.matches("(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка).*")) break;
      if (line.isEmpty()) {
        if (summary.length() > 0) summaryClosed = true;
        continuation = false;
        continue;
      }
      // Only headings that sectionKind recognises flush the pending items and switch the kind.
      // Other headings are dropped and leave the summary open.
      if (line.startsWith("#")) {
        String next = sectionKind(line.replaceFirst("^#{1,6}[ \t]*", ""));
        if (next != null) {
          if (!items.isEmpty()) parsed.add(new Section(kind, items));
          items = new java.util.ArrayList<>();
          kind = next;
          summaryClosed = true;
          continuation = false;
        }
        continue;
      }
      if (line.startsWith("Подписанный APK") || line.startsWith("The exact signed APK")) continue;
      boolean marked = line.startsWith("- ") || line.startsWith("* ") || line.startsWith("• ");
      String plain = line.replaceAll("!\\[[^\\]\\r\\n]*\\]\\([^)]*\\)", "")
          .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
          .replace("**", "").replace("`", "").trim();
      // Removes the two-character bullet marker after inline marks are stripped.
      if (marked && plain.length() >= 2) plain = plain.substring(2).trim();
      if (plain.isEmpty()) continue;
      if (!summaryClosed && !marked) {
        if (summary.length() > 0) summary.append(' ');
        summary.append(plain);
      } else {
        summaryClosed = true;
        // Within one paragraph, an unmarked line after an item is joined to that item. After a
        // blank line it starts a new item.
        if (marked || !continuation || items.isEmpty()) items.add(plain);
        else items.set(items.size() - 1, items.get(items.size() - 1) + " " + plain);
        continuation = true;
      }
    }
    if (!items.isEmpty()) parsed.add(new Section(kind, items));
    return new Document(summary.toString(), parsed);
  }

  private static String sectionKind(String heading) {
    // Leading non-letters such as emoji, digits or punctuation are dropped, so "✨ What's New" maps
    // to "changes"; unknown titles return null.
    String title = heading.replaceFirst("^[^\\p{L}]+", "").trim().toLowerCase(Locale.ROOT);
    return switch (title) {
      case "изменено", "изменения", "что нового", "changes", "changed", "what's new" -> "changes";
      case "новое", "добавлено", "new", "added" -> "new";
      case "улучшено", "улучшения", "improved", "improvements" -> "improved";
      case "исправлено", "исправления", "fixed", "fixes" -> "fixed";
      case "важно", "important" -> "important";
      default -> null;
    };
  }

  /**
   * Produces plain lines joined by "\n". All headings and blank lines are dropped, and "- " or "*
   * " bullets become "• ".
   */
  public static String text(String releaseBody, boolean english) {
    String body = localizedMarkdown(releaseBody, english)
        .replaceAll("!\\[[^\\]\\r\\n]*\\]\\([^)]*\\)", "");
    StringBuilder clean = new StringBuilder();
    for (String raw : body.split("\n")) {
      String line = raw.trim();
      if (line.matches("(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка).*")) break;
      if (line.startsWith("#") || line.startsWith("Подписанный APK") || line.startsWith("The exact signed APK")) {
        continue;
      }
      line = line.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
          .replace("**", "")
          .replace("`", "");
      if (line.startsWith("- ") || line.startsWith("* ")) line = "• " + line.substring(2);
      if (line.isEmpty()) continue;
      if (clean.length() > 0) clean.append('\n');
      clean.append(line);
    }
    return clean.toString();
  }
}
