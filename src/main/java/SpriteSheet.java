public final class SpriteSheet
{
	private byte[] data;
	public AnimFrame[][] cells;
	public int[] frameCounts;
	
	public final void load(String file)
	{
		this.data = Resources.readResource(file + ".cif");
		parse();
		data = null;
	}	
	
	public final void parse()
	{
		int dataIndex = 0;
		
		byte numStates = data[dataIndex++];
		
		cells = new AnimFrame[numStates][];
		frameCounts = new int[numStates];
		
		for (int state = 0; state < numStates; state++) 
		{
			frameCounts[state] = data[dataIndex++];
			cells[state] = new AnimFrame[frameCounts[state]];
						
			for (int i = 0; i < frameCounts[state]; i++)
			{
				cells[state][i] = new AnimFrame();
				
				byte count = cells[state][i].count = data[dataIndex++];
				cells[state][i].offsetX = data[dataIndex++];
				cells[state][i].offsetY = data[dataIndex++];
				cells[state][i].width = data[dataIndex++];
				cells[state][i].height = data[dataIndex++];
				cells[state][i].pointCount = data[dataIndex++];
				
				byte pointCount = cells[state][i].pointCount;
				
				cells[state][i].pointX = new int[pointCount];
				cells[state][i].pointY = new int[pointCount];
				cells[state][i].pointTag = new byte[pointCount];
				
				for (int j = 0; j < pointCount; j++)
				{
					cells[state][i].pointX[j] = data[dataIndex++];
					cells[state][i].pointY[j] = data[dataIndex++];
					// The third byte of each point record is skipped.
					dataIndex++;
					cells[state][i].pointTag[j] = data[dataIndex++];
				}
				
				cells[state][i].imageIndices = new byte[count];
				cells[state][i].xs = new int[count];
				cells[state][i].ys = new int[count];
				
				for (int j = 0; j < count; j++)
				{
					cells[state][i].imageIndices[j] = data[dataIndex++];
					cells[state][i].xs[j] = data[dataIndex++];
					cells[state][i].ys[j] = data[dataIndex++];
				}
			}
		}
		
	}
	
}
