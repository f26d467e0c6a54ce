import com.obtenex.comjni.SafeArray;
import com.obtenex.comjni.Variant;
import java.util.Arrays;

/** Doubles into a SafeArray, the array into a Variant, read back; one value as text. */
public class Example {
	public static void main(String[] args) throws Exception {
		SafeArray prices = new SafeArray(new double[] { 1.5, 2.25, 4 });
		Variant v = new Variant(prices, false);
		double[] back = (double[]) v.getObject();
		System.out.println(Arrays.toString(back));
		System.out.println(new Variant(back[1]).toString());
	}
}
