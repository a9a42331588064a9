/*
 * Loads classpath resources into byte arrays in 1024-byte chunks and returns null on any
 * exception, including a missing resource, where getResourceAsStream returns null. It also gives
 * bounded random numbers from one lazily created Random.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

public final class Resources
{
	private static Random random;
	
	public static final byte[] readResource(String file)
	{
		try
		{
			InputStream stream =  GameCanvas.instance.getClass().getResourceAsStream(file);
			byte[] buffer = new byte[1024];
			
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			int read;
			
			while ((read = stream.read(buffer)) != -1)
				output.write(buffer, 0, read);
			stream.close();
		
			
			byte[] data = output.toByteArray();
			
			output.close();
			
			return data;
			
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static final int randomBelow(int below)
	{
		if (random == null)
			random = new Random();
		
		// The remainder lies strictly between -below and below, so abs gives 0 to below - 1; below
		// 0 throws ArithmeticException.
		return Math.abs(random.nextInt() % below);
	}
}
