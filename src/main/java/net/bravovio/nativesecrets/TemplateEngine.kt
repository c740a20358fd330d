package net.bravovio.nativesecrets

/**
 * Loads files from `templates/` (bundled resources of this plugin) and performs simple
 * `@NAME@` placeholder substitution.
 *
 * Multi-line placeholders are expanded via [renderEntries], which renders a per-entry
 * template once per element and joins the results.
 */
internal object TemplateEngine {

  /** Render `templates/<template>` by substituting each `@KEY@` with `variables[KEY]`. */
  fun render(template: String, variables: Map<String, String>): String {
    val raw = load(template)
    // Trailing whitespace is collapsed to exactly one newline, so output ends with a single line
    // break whatever the template file ends with.
    return substitute(raw, variables).trimEnd() + '\n'
  }

  /**
   * Render a single-entry template N times — once per element of [items] — and join the
   * results with [separator]. Within each entry's copy of [entryTemplate], placeholders
   * are resolved from that entry's own map (so `@KEY@` for iteration i is `items[i]["KEY"]`).
   */
  fun renderEntries(
    entryTemplate: String,
    separator: String,
    items: List<Map<String, String>>,
  ): String {
    // Trimmed once before the loop, so no copy carries a trailing newline into the separator join;
    // an empty list yields an empty string.
    val raw = load(entryTemplate).trimEnd()
    return items.joinToString(separator) { values -> substitute(raw, values) }
  }

  private fun substitute(raw: String, values: Map<String, String>): String {
    return values.entries.fold(raw) { acc, (key, value) ->
      acc.replace("@$key@", value)
    }
  }

  private fun load(templateName: String): String {
    val resourcePath = "/templates/$templateName"
    // The leading slash makes the path absolute on the classpath rather than relative to this
    // class's package.
    val stream = TemplateEngine::class.java.getResourceAsStream(resourcePath)
      ?: error("NativeSecrets template not found: $templateName")
    return stream.bufferedReader().use { it.readText() }
  }
}
