/*
 * Stand-in for the device's OpenGL ES 1.0 (a GL10), so that the apps' renderers run under
 * Robolectric, where GLSurfaceView's GL thread never calls them. It draws nothing: it records each
 * call, by name and arguments, in order, and hands out texture names from glGenTextures.
 */
package gl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL10 {

	/** Each call as its name followed by its arguments. */
	public final List<Object[]> calls = new ArrayList<>();
	private int nextTexture = 1;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				Object[] call = new Object[args == null ? 1 : args.length + 1];
				call[0] = method.getName();
				if (args != null) System.arraycopy(args, 0, call, 1, args.length);
				calls.add(call);
				if (method.getName().equals("glGenTextures")) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (int) args[0]; i++) names[(int) args[2] + i] = nextTexture++;
				}
				return null;
			});

	/** The arguments of each recorded call of that name, in order. */
	public List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : calls) {
			if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
		}
		return found;
	}
}
