package ch.qos.logback.classic.encoder;

import androidx.transition.ViewGroupUtilsApi14;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.pattern.Converter;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;
import ch.qos.logback.core.pattern.parser.Node;
import ch.qos.logback.core.pattern.parser.Parser;
import ch.qos.logback.core.pattern.util.RegularEscapeUtil;
import ch.qos.logback.core.spi.ContextAware;
import ch.qos.logback.core.spi.ScanException;
import ch.qos.logback.core.status.ErrorStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a PatternLayout from this encoder's pattern and installs it as layout. On an empty
 * pattern or a ScanException, the layout is still installed but left unstarted.
 */
public class PatternLayoutEncoder extends PatternLayoutEncoderBase<ILoggingEvent> {
    @Override
    public void start() {
        PatternLayout patternLayout = new PatternLayout();
        patternLayout.context = this.context;
        patternLayout.pattern = this.pattern;
        patternLayout.outputPatternAsHeader = outputPatternAsHeader;
        String pattern = patternLayout.pattern;
        if (pattern != null && pattern.length() != 0) {
            try {
                Parser parser = new Parser<>(patternLayout.pattern, new RegularEscapeUtil());
                if (patternLayout.context != null) {
                    parser.setContext(patternLayout.context);
                }
                Node node = parser.E();
                // Default converters, then rules registered on the context, then instance converters
                Map converterMap = new HashMap<>();
                Map<String, String> defaultConverterMap = PatternLayout.defaultConverterMap;
                if (defaultConverterMap != null) {
                    converterMap.putAll(defaultConverterMap);
                }
                Context context = patternLayout.context;
                if (context != null) {
                    // Assumes the context is a LoggerContext; any other Context type throws
                    // ClassCastException, which is not caught here.
                    Map registry = (Map) ((LoggerContext) context).objectMap.get("PATTERN_RULE_REGISTRY");
                    if (registry != null) {
                        converterMap.putAll(registry);
                    }
                }
                // Later putAll calls replace entries with the same key, so instance converters
                // override context rules, which override the defaults.
                converterMap.putAll(patternLayout.instanceConverterMap);
                patternLayout.head = parser.compile(node, converterMap);
                if (patternLayout.postCompileProcessor != null) {
                    patternLayout.postCompileProcessor.process(patternLayout.head);
                }
                Context layoutContext = patternLayout.context;
                // Converters receive the context before startConverters, so it is in place when
                // they start.
                for (Converter head = patternLayout.head; head != null; head = head.next) {
                    if (head instanceof ContextAware) {
                        ((ContextAware) head).setContext(layoutContext);
                    }
                }
                ViewGroupUtilsApi14.startConverters(patternLayout.head);
                // Only reached when parsing and compiling both succeed.
                patternLayout.started = true;
            } catch (ScanException e) {
                ((LoggerContext) patternLayout.context).sm
                        .add(new ErrorStatus("Failed to parse pattern \"" + patternLayout.pattern + "\".", patternLayout, e));
            }
        } else {
            patternLayout.addError("Empty or null pattern.");
        }
        this.layout = patternLayout;
    }
}
