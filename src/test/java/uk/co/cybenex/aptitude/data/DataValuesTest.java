/*
 * Checks four rules that data objects rest on, one per test. Numeric values must be false at zero
 * and must be equal across scale. A null value must become its own copy of an attribute's default,
 * or an empty value. Replacing a child segment must update both of its views. Turtle steps without
 * a structure id or segment name must still compare. Each test builds its objects directly and
 * touches no file or server; only one test writes, and it writes to memory.
 */
package uk.co.cybenex.aptitude.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.Serializer;
import uk.co.cybenex.aptitude.data.dataobject.DataSegment;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataObjectTurtleStep;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.TurtleStepType;

/**
 * The rules of values, records and segment definitions that data objects rest on.
 */
public class DataValuesTest {

    @Test
    public void numericZeroIsFalseAndEqualNumbersHashAlike() {
        NumericAttributeValue zero = new NumericAttributeValue(BigDecimal.ZERO);
        // The value is built as zero and then set to "0.00", so the bool check must go by numeric
        // value. BigDecimal.equals would call 0.00 and 0 different because their scales are 2 and
        // 0.
        zero.setValueFromString("0.00");
        assertFalse(zero.getValueAsBool());

        Set<NumericAttributeValue> set = new HashSet<NumericAttributeValue>();
        set.add(new NumericAttributeValue(new BigDecimal("1.5")));
        // 1.5 and 1.50 are unequal BigDecimals by equals (scale 1 against 2). A HashSet compares
        // hashes before equals, so this lookup passes only if both hashCode and equals of
        // NumericAttributeValue treat the two as one number.
        assertTrue(set.contains(new NumericAttributeValue(new BigDecimal("1.50"))));
    }

    @Test
    public void nullValueBecomesACopyOfTheDefaultOrAnEmptyValue() throws Exception {
        DataSegment order = new DataSegment("Order", "Payments", "Order");
        Attribute currency = new Attribute("Currency", false, AttributeType.STRING, new StringAttributeValue("GBP"));
        order.getAttributes().add(currency);
        order.getAttributes().add(new Attribute("Note", false, AttributeType.STRING, null));

        DataSegmentValues record = new DataSegmentValues(order);
        // The next two lines change the record's value to EUR and then require the attribute's
        // default to still read GBP. That only holds if null gave the record its own value rather
        // than the default object itself.
        record.setValue("Currency", null);
        record.getValue("Currency").setValueFromString("EUR");
        assertEquals("GBP", currency.getDefaultValue().getValueAsString());

        // Note was defined with a null default, so null here must give an empty value. That value
        // must survive being written and being copied through the DataSegmentValues copy
        // constructor, and must still report null.
        record.setValue("Note", null);
        record.write(new Serializer(new StreamWriter(new MemoryStreamWriter())), null);
        assertTrue(new DataSegmentValues(record).getValue("Note").isNull());
    }

    @Test
    public void segmentIsReplacedByAnEqualOne() {
        DataSegment order = new DataSegment("Order", "Payments", "Order");
        DataSegment line = new DataSegment("Line", "Payments", "Order");
        order.addSubSegment("Lines", line);
        DataSegment newLine = new DataSegment("Line", "Payments", "Order");
        // line and newLine are built from the same arguments, so they may compare equal.
        // assertSame then proves the replacement really happened, both in the ordered list and in
        // the lookup by the reference name "Lines".
        order.replaceSegment(line, newLine);
        assertSame(newLine, order.getSubSegments().get(0));
        assertSame(newLine, order.getSubSegment("Lines"));
    }

    @Test
    public void stepsWithoutStructureIdOrSegmentNameCompare() {
        // Steps are taken by enum position, values()[0] and values()[1], so reordering
        // TurtleStepType changes which types this test covers.
        assertEquals(new DataObjectTurtleStep(TurtleStepType.values()[0]), new DataObjectTurtleStep(TurtleStepType.values()[0]));
        TurtleStepType type = TurtleStepType.values()[1];
        // The type and both numbers match, and only the segment name differs ("Line" against
        // null). Equals must call these different and must not throw on the null.
        assertNotEquals(new DataObjectTurtleStep(type, 0, "Line", 2), new DataObjectTurtleStep(type, 0, null, 2));
    }
}
