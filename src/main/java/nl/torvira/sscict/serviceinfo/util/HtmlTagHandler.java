/*
 * Lets Html render ul, ol and li tags by building list spans as the parser reports tags. A stack
 * of list objects follows the nesting, and its size is the depth. An opening li places a
 * zero-length mark span, owned by the current list, where the item starts. The closing li removes
 * that mark and covers the item text with indent spans, plus a bullet for unordered lists. Ordered
 * lists write their item numbers into the text. Other tags are only logged.
 */
package nl.torvira.sscict.serviceinfo.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {

    /**
     * Shared instance used only to read a bullet's leading margin when working out nested bullet
     * margins.
     */
    private static final BulletSpan bulletSpan = new BulletSpan(50);

    /**
     * The innermost open list is on top; the stack size is the list depth.
     */
    private final Stack<ListTag> tagStack = new Stack<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag)) {
            if (opening) {
                tagStack.push(new UnorderedListTag());
            } else {
                tagStack.pop();
            }
        } else if ("ol".equalsIgnoreCase(tag)) {
            if (opening) {
                tagStack.push(new OrderedListTag());
            } else {
                tagStack.pop();
            }
        } else if ("li".equalsIgnoreCase(tag)) {
            if (opening) {
                // An li with no open ul or ol makes peek throw EmptyStackException.
                tagStack.peek().markItemStart(output);
            } else {
                ListTag listTag = tagStack.peek();
                int listDepth = tagStack.size();
                listTag.markItemEnd(output, listDepth);
            }
        } else {
            Log.d("TagHandler", "Found an unsupported tag " + tag);
        }
    }

    private static class UnorderedListTag extends ListTag {

        UnorderedListTag() {
            super();
        }

        @Override
        protected Object[] createSpans(Editable text, int listDepth) {
            int bulletMargin = 50;
            if (listDepth > 1) {
                // Account for the bullet point by reducing the bullet's margin
                bulletMargin = 50 - bulletSpan.getLeadingMargin(true);
                // Additional nesting on lists that have already had an outer bullet need to have their margins compensated
                if (listDepth > 2) {
                    bulletMargin -= (listDepth - 2) * 100;
                }
            }

            return new Object[]{
                    // Regular list margin
                    new LeadingMarginSpan.Standard(100 * (listDepth - 1)),
                    // The bullet point with the computed bullet margin
                    new BulletSpan(bulletMargin)};
        }
    }

    private abstract static class ListTag {

        public void markItemStart(Editable output) {
            // Starting a new line keeps each item on its own line; empty output gets no newline.
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append("\n");
            }

            final int len = output.length();
            // A zero-length mark span stays before text appended at its position, so it keeps the
            // item's start for markItemEnd.
            output.setSpan(this, len, len, Spanned.SPAN_MARK_MARK);
        }

        public void markItemEnd(Editable output, int listDepth) {
            // Make sure the item ends with a line-break
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append("\n");
            }

            Object[] spans = createSpans(output, listDepth);

            int len = output.length();

            // Takes the last ListTag span found as the item being closed and uses its start as the
            // item start.
            ListTag[] lists = output.getSpans(0, output.length(), ListTag.class);

            ListTag last = null;
            if (lists.length > 0) {
                last = lists[lists.length - 1];
            }
            int where = output.getSpanStart(last);
            output.removeSpan(last);

            // When the item added no text, start equals end and no spans are set.
            if (where != len) {
                for (Object markSpan : spans) {
                    output.setSpan(markSpan, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        protected abstract Object[] createSpans(Editable text, int listDepth);
    }

    private static class OrderedListTag extends ListTag {

        /**
         * Each ordered list has its own counter, so every ol starts again at 1.
         */
        private int itemNumber = 1;

        public OrderedListTag() {
            super();
        }

        @Override
        protected Object[] createSpans(Editable text, int listDepth) {

            // Worked values: depth 1 gives 0, depth 2 gives 100, and depth 3 gives 200 − 100 =
            // 100. Every depth of 2 or more ends up with an indent of 100.
            int indent = 100 * (listDepth - 1);
            if (listDepth > 2) {
                indent -= (listDepth - 2) * 100;
            }

            return new Object[]{
                    // Regular list margin
                    new LeadingMarginSpan.Standard(indent)};
        }

        @Override
        public void markItemStart(Editable output) {
            super.markItemStart(output);
            // The number and ". " are appended after the mark, so they fall inside the item's
            // indent span.
            output.append(Integer.toString(itemNumber++)).append(". ");
        }
    }
}
