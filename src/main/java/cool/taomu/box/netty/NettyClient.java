/*
 * Opens one NIO TCP connection to an injected host and port, letting an IClientConfigure adjust
 * the bootstrap, build the pipeline and receive the connected channel. The injector calls client
 * after field injection, and the call blocks until the connection closes.
 */
package cool.taomu.box.netty;

import cool.taomu.box.netty.inter.IClientConfigure;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.xtext.xbase.lib.Exceptions;

public class NettyClient {

	@Inject
	@Named("host")
	private String host;
	@Inject
	@Named("port")
	private int port;
	
	@Inject
	public void client(final IClientConfigure config) {
		try{
			
			int coreNumber = Runtime.getRuntime().availableProcessors();
			EventLoopGroup group = new NioEventLoopGroup(coreNumber);
			
			Bootstrap bootstrap = new Bootstrap().group(group);
			
			// Runs before channel and handler are set, so those two settings below replace any
			// that the configure made.
			config.bootstrap(bootstrap);
			
			bootstrap.channel(NioSocketChannel.class);
			bootstrap.handler(new ChannelInitializer<SocketChannel>(){

				@Override
				protected void initChannel(SocketChannel ch) throws Exception {
					config.pipeline(ch.pipeline(), ch);
				}
				
			});
			
			try{
				ChannelFuture cf = bootstrap.connect(host, port).sync();
				config.channel(cf.channel());
				
				// Blocks until the channel closes; the finally then stops the event loop threads.
				cf.channel().closeFuture().sync();
			}finally{
				group.shutdownGracefully();
			}
		}catch(Throwable e){
			throw Exceptions.sneakyThrow(e);
		}
	}

}
