/*
 * Compiles a small arithmetic subset of MoLang text into a tree of lambdas once, then evaluates
 * that tree for any animation time. compile hands the text to a recursive-descent Parser whose
 * methods call each other from lowest to highest precedence (addition, multiplication, unary,
 * primary), and each method returns a Node that closes over its child nodes. evaluate runs the
 * root Node with the time and rejects non-finite times and results. Every error, at compile or
 * evaluate time, is a GeoAssetException whose message starts with the caller's context string, so
 * a failure points at the asset field that held the expression.
 */
package net.mcreator.iceeramen.client.render.geo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GeoMolangExpression {

    /**
     * Kept only to quote the expression text in evaluation errors; for constants it is the
     * Double.toString form, such as 2.0 for 2.
     */
    private final String source;
    /**
     * Prefix for every error message, joined as context + ": " + message.
     */
    private final String context;
    private final Node root;

    private GeoMolangExpression(String source, String context, Node root) {
        this.source = source;
        this.context = context;
        this.root = root;
    }

    /**
     * Wraps a fixed number in the same API as a compiled expression without parsing it; the value
     * is checked here, so a NaN or infinite constant fails at creation and not at each evaluate.
     */
    static GeoMolangExpression constant(double value, String context) {
        requireFinite(value, context);
        return new GeoMolangExpression(Double.toString(value), context, time -> value);
    }

    static GeoMolangExpression compile(String source, String context) {
        // Whitespace-only text counts as blank, so "  " fails here rather than as an unexpected
        // end in the parser.
        if (source == null || source.trim().isEmpty()) {
            throw error(context, "MoLang expression cannot be blank.");
        }
        Parser parser = new Parser(source, context);
        Node root = parser.parse();
        return new GeoMolangExpression(source, context, root);
    }

    double evaluate(double animationTime) {
        // The time is checked first so a NaN time never reaches the tree; " animation time" is
        // appended to the context to tell this error apart from a bad result.
        requireFinite(animationTime, context + " animation time");
        double result;
        try {
            result = root.evaluate(animationTime);
        } catch (ArithmeticException exception) {
            throw error(context, "Unable to evaluate MoLang expression '" + source + "'.", exception);
        }
        // Double arithmetic yields Infinity or NaN instead of throwing, so this check is what
        // rejects cases such as 1 / 0, 0 / 0 or math.sqrt(-1).
        if (!Double.isFinite(result)) {
            throw error(context, "MoLang expression '" + source + "' produced a non-finite value.");
        }
        return result;
    }

    /**
     * One compiled operation; the implementations are the lambdas built by Parser, and each
     * evaluates its children again on every call, so nothing is cached between times.
     */
    private interface Node {

        double evaluate(double animationTime);
    }

    /**
     * Single-use cursor over the source: index only moves forward, and each parse method starts at
     * index and leaves it just after the text it read.
     */
    private static final class Parser {

        private final String source;
        private final String context;
        private int index;

        private Parser(String source, String context) {
            this.source = source;
            this.context = context;
        }

        /**
         * After the top-level sum is read, any leftover non-whitespace text is an error, so "1 2"
         * fails at offset 2 instead of quietly yielding 1.
         */
        private Node parse() {
            Node expression = parseAddition();
            skipWhitespace();
            if (index != source.length()) {
                throw failure("Unexpected token '" + source.charAt(index) + "' at offset " + index + ".");
            }
            return expression;
        }

        /**
         * Loops rather than recursing, so operators associate to the left: "10 - 4 - 3" builds (10
         * - 4) - 3 = 3, not 10 - (4 - 3) = 9.
         */
        private Node parseAddition() {
            Node left = parseMultiplication();
            while (true) {
                skipWhitespace();
                if (consume('+')) {
                    Node right = parseMultiplication();
                    // left is reassigned on each turn and so can't be captured by the lambda;
                    // previous pins the subtree built so far.
                    Node previous = left;
                    left = time -> previous.evaluate(time) + right.evaluate(time);
                } else if (consume('-')) {
                    Node right = parseMultiplication();
                    Node previous = left;
                    left = time -> previous.evaluate(time) - right.evaluate(time);
                } else {
                    return left;
                }
            }
        }

        /**
         * Binds tighter than parseAddition because it is called for each operand there, so "1 + 2
         * * 3" reads 2 * 3 first and gives 7. The % operator is Java's floating remainder, which
         * keeps the sign of the left side: -7 % 3 is -1.
         */
        private Node parseMultiplication() {
            Node left = parseUnary();
            while (true) {
                skipWhitespace();
                if (consume('*')) {
                    Node right = parseUnary();
                    Node previous = left;
                    left = time -> previous.evaluate(time) * right.evaluate(time);
                } else if (consume('/')) {
                    Node right = parseUnary();
                    Node previous = left;
                    left = time -> previous.evaluate(time) / right.evaluate(time);
                } else if (consume('%')) {
                    Node right = parseUnary();
                    Node previous = left;
                    left = time -> previous.evaluate(time) % right.evaluate(time);
                } else {
                    return left;
                }
            }
        }

        /**
         * Unary signs recurse before the primary, so they bind tighter than * and / and may stack:
         * "- -2" is 2 and "-2 * 3" is (-2) * 3. A leading + adds no node.
         */
        private Node parseUnary() {
            skipWhitespace();
            if (consume('+')) {
                return parseUnary();
            }
            if (consume('-')) {
                Node value = parseUnary();
                return time -> -value.evaluate(time);
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            skipWhitespace();
            // A parenthesised group restarts at the lowest precedence, which is how "(1 + 2) * 3"
            // gives 9.
            if (consume('(')) {
                Node value = parseAddition();
                skipWhitespace();
                if (!consume(')')) {
                    throw failure("Expected ')' at offset " + index + ".");
                }
                return value;
            }
            // Checked before charAt so that text ending after an operator, such as "1 +", reports
            // an end of expression instead of throwing an index exception.
            if (index >= source.length()) {
                throw failure("Unexpected end of expression.");
            }
            char next = source.charAt(index);
            // A leading dot starts a number, so ".5" is read as 0.5.
            if (Character.isDigit(next) || next == '.') {
                return parseNumber();
            }
            if (Character.isLetter(next) || next == '_') {
                return parseIdentifier();
            }
            throw failure("Unexpected token '" + next + "' at offset " + index + ".");
        }

        /**
         * Scans digits with at most one dot, then an optional exponent, and hands that slice to
         * Double.parseDouble. For "1.2.3" the scan stops at the second dot and parse() then
         * rejects the leftover '.' at offset 3; a lone "." reaches parseDouble and fails there as
         * a malformed number.
         */
        private Node parseNumber() {
            int start = index;
            boolean decimal = false;
            while (index < source.length()) {
                char c = source.charAt(index);
                if (Character.isDigit(c)) {
                    index++;
                } else if (c == '.' && !decimal) {
                    decimal = true;
                    index++;
                } else {
                    break;
                }
            }
            // An exponent marker needs at least one digit after its optional sign: "2e-3" is
            // 0.002, while "2e" or "2e+" fail and report the offset where the number began.
            if (index < source.length() && (source.charAt(index) == 'e' || source.charAt(index) == 'E')) {
                index++;
                if (index < source.length()
                    && (source.charAt(index) == '+' || source.charAt(index) == '-')) {
                    index++;
                }
                int exponentStart = index;
                while (index < source.length() && Character.isDigit(source.charAt(index))) {
                    index++;
                }
                if (exponentStart == index) {
                    throw failure("Malformed exponent at offset " + start + ".");
                }
            }
            String token = source.substring(start, index);
            try {
                double value = Double.parseDouble(token);
                // A literal too large for a double, such as 1e999, parses to Infinity and is
                // refused here at compile time.
                requireFinite(value, context);
                return time -> value;
            } catch (NumberFormatException exception) {
                throw failure("Malformed number '" + token + "'.", exception);
            }
        }

        /**
         * Dots are part of the name, so "query.anim_time" is one token; it is lower-cased with
         * Locale.ROOT so "Math.Sin" matches and the result doesn't depend on the default locale.
         */
        private Node parseIdentifier() {
            int start = index;
            while (index < source.length()) {
                char c = source.charAt(index);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    index++;
                } else {
                    break;
                }
            }
            String identifier = source.substring(start, index).toLowerCase(Locale.ROOT);
            skipWhitespace();
            // Whitespace is allowed before '(', so "math.abs (x)" is still a call. "()" gives an
            // empty argument list; a trailing comma as in "math.max(1,)" fails because
            // parseAddition finds ')' where a value should be.
            if (consume('(')) {
                List<Node> arguments = new ArrayList<>();
                skipWhitespace();
                if (!consume(')')) {
                    do {
                        arguments.add(parseAddition());
                        skipWhitespace();
                        if (consume(')')) {
                            break;
                        }
                        if (!consume(',')) {
                            throw failure("Expected ',' or ')' at offset " + index + ".");
                        }
                    } while (true);
                }
                return function(identifier, arguments);
            }
            // Names without parentheses resolve to fixed values, except anim_time, which returns
            // the evaluation time; true and false become 1 and 0.
            if ("query.anim_time".equals(identifier) || "q.anim_time".equals(identifier)) {
                return time -> time;
            }
            if ("math.pi".equals(identifier) || "pi".equals(identifier)) {
                return time -> Math.PI;
            }
            if ("true".equals(identifier)) {
                return time -> 1.0D;
            }
            if ("false".equals(identifier)) {
                return time -> 0.0D;
            }
            throw failure("Unsupported MoLang identifier '" + identifier
                + "'. Only query.anim_time is available to animations.");
        }

        /**
         * Arity is checked once here at compile time, so the get(0), get(1) and get(2) calls
         * inside the lambdas are always in range.
         */
        private Node function(String name, List<Node> arguments) {
            switch (name) {
                case "math.sin":
                    requireArity(name, arguments, 1, context);
                    // Arguments are in degrees: math.sin(90) evaluates to 1.
                    return time -> Math.sin(Math.toRadians(arguments.get(0).evaluate(time)));
                case "math.cos":
                    requireArity(name, arguments, 1, context);
                    return time -> Math.cos(Math.toRadians(arguments.get(0).evaluate(time)));
                case "math.abs":
                    requireArity(name, arguments, 1, context);
                    return time -> Math.abs(arguments.get(0).evaluate(time));
                case "math.floor":
                    requireArity(name, arguments, 1, context);
                    return time -> Math.floor(arguments.get(0).evaluate(time));
                case "math.ceil":
                    requireArity(name, arguments, 1, context);
                    return time -> Math.ceil(arguments.get(0).evaluate(time));
                case "math.round":
                    requireArity(name, arguments, 1, context);
                    // Math.round gives a long rounded half up, widened back to double:
                    // math.round(2.5) is 3 and math.round(-2.5) is -2.
                    return time -> Math.round(arguments.get(0).evaluate(time));
                case "math.trunc":
                    requireArity(name, arguments, 1, context);
                    return time -> {
                        double value = arguments.get(0).evaluate(time);
                        // Rounds toward zero: -2.7 becomes -2 and 2.7 becomes 2.
                        return value < 0.0D ? Math.ceil(value) : Math.floor(value);
                    };
                case "math.sqrt":
                    requireArity(name, arguments, 1, context);
                    return time -> Math.sqrt(arguments.get(0).evaluate(time));
                case "math.sign":
                    requireArity(name, arguments, 1, context);
                    return time -> Math.signum(arguments.get(0).evaluate(time));
                case "math.min":
                    requireArity(name, arguments, 2, context);
                    return time -> Math.min(arguments.get(0).evaluate(time), arguments.get(1).evaluate(time));
                case "math.max":
                    requireArity(name, arguments, 2, context);
                    return time -> Math.max(arguments.get(0).evaluate(time), arguments.get(1).evaluate(time));
                case "math.pow":
                    requireArity(name, arguments, 2, context);
                    return time -> Math.pow(arguments.get(0).evaluate(time), arguments.get(1).evaluate(time));
                case "math.clamp":
                    requireArity(name, arguments, 3, context);
                    // Argument order is value, min, max: math.clamp(5, 0, 3) is max(0, min(3, 5))
                    // = 3. When min exceeds max the result is min.
                    return time -> Math.max(arguments.get(1).evaluate(time),
                        Math.min(arguments.get(2).evaluate(time), arguments.get(0).evaluate(time)));
                case "math.lerp":
                    requireArity(name, arguments, 3, context);
                    return time -> {
                        double start = arguments.get(0).evaluate(time);
                        double end = arguments.get(1).evaluate(time);
                        double delta = arguments.get(2).evaluate(time);
                        // delta is not clamped: math.lerp(2, 10, 0.25) is 2 + 8 * 0.25 = 4, and a
                        // delta of 2 gives 18.
                        return start + (end - start) * delta;
                    };
                default:
                    throw failure("Unsupported MoLang function '" + name + "'.");
            }
        }

        private void skipWhitespace() {
            while (index < source.length() && Character.isWhitespace(source.charAt(index))) {
                index++;
            }
        }

        /**
         * Advances only on a match, so callers can probe several characters in turn at the same
         * position.
         */
        private boolean consume(char expected) {
            if (index < source.length() && source.charAt(index) == expected) {
                index++;
                return true;
            }
            return false;
        }

        private GeoAssetException failure(String message) {
            return error(context, message);
        }

        private GeoAssetException failure(String message, Throwable cause) {
            return error(context, message, cause);
        }
    }

    /**
     * The message reads, for example, "math.min requires 2 argument(s), got 1."
     */
    private static void requireArity(String name, List<Node> arguments, int expected, String context) {
        if (arguments.size() != expected) {
            throw error(context, name + " requires " + expected + " argument(s), got " + arguments.size() + ".");
        }
    }

    private static void requireFinite(double value, String context) {
        if (!Double.isFinite(value)) {
            throw error(context, "Value must be finite.");
        }
    }

    private static GeoAssetException error(String context, String message) {
        return new GeoAssetException(context + ": " + message);
    }

    private static GeoAssetException error(String context, String message, Throwable cause) {
        return new GeoAssetException(context + ": " + message, cause);
    }
}
