// Stand-in for the game and its loader: the start that loads Unique Soul outside Minecraft.
package standin;
