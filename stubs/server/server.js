// Stand-in for the chat server, which cannot be had: a socket.io server on this machine that keeps
// each user's conversation in memory and answers what it is sent. PORT sets its port (5080).
// Commands, sent by the buttons it offers: menu, picture, broken, noinput, input, say:<text>.
const fs = require('fs');
const server = require('http').createServer((req, res) => {
  if (req.url != '/pic.png') return res.writeHead(404).end();
  res.end(fs.readFileSync(__dirname + '/pic.png'));
});
const io = require('socket.io')(server);
const chats = {};
const b = (title, command) => ({ title, command });
const menu = [[b('Menu', 'menu')], [b('Picture', 'picture'), b('Broken picture', 'broken')],
  [b('Hide input', 'noinput'), b('Show input', 'input'), b('Say hi', 'say:hi')], ['1', '2', '3', '4'].map(n => b(n, 'say:' + n))];

function reply(text, command, host) {
  const [name, ...arg] = (command || '').split(':');
  switch (name) {
    case '': return { text: 'You said: ' + text, buttons: menu };
    case 'menu': return { text: 'Menu', buttons: menu };
    case 'say': return { text: arg.join(':') };
    case 'picture': return { image: host + '/pic.png' };
    case 'broken': return { image: host + '/missing.png' };
    case 'noinput': return { text: 'Input is hidden', haveInput: false, buttons: [[b('Show input', 'input')]] };
    case 'input': return { text: 'Input is shown' };
    default: return { text: 'Unknown command: ' + command };
  }
}

io.on('connection', socket => {
  const id = socket.handshake.query.userId, host = 'http://' + socket.handshake.headers.host;
  const chat = chats[id] = chats[id] || { messages: [], buttons: null, haveInput: true };
  console.log(`user ${id} joined`);
  socket.on('disconnect', () => console.log(`user ${id} left`));
  socket.emit('history', chat);
  socket.on('message', ({ text, command }, ack) => {
    chat.messages.push({ text, date: Date.now(), isBot: false, haveInput: chat.haveInput });
    chat.buttons = null;
    ack();
    socket.emit('typing', true);
    setTimeout(() => {
      const item = { haveInput: true, ...reply(text, command, host), date: Date.now(), isBot: true };
      chat.messages.push(item);
      chat.buttons = item.buttons || null;
      chat.haveInput = item.haveInput;
      socket.emit('typing', false);
      socket.emit('message', item);
    }, 300);
  });
});
server.listen(process.env.PORT || 5080);
